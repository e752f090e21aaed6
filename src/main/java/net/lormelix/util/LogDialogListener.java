/*
 * Drives the log viewer in two steps: kind 0 opens a dialog with the log text and OK, send and
 * clear buttons. The send button is another instance of this class whose other kind shares debug
 * info plus the log through a system chooser.
 */
package net.lormelix.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import net.lormelix.notiarch.APro;
import net.lormelix.notiarch.R;

public final class LogDialogListener implements DialogInterface.OnClickListener
{
    public final APro activity;
    public final byte kind;

    public LogDialogListener(APro activity, byte kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch(kind)
        {
            case 0:
            {
                APro activity = this.activity;
                com.google.android.material.dialog.b builder = new com.google.android.material.dialog.b(activity);
                androidx.appcompat.app.g params = (androidx.appcompat.app.g) builder.c;
                params.d = "Last 300 log messages";
                params.f = Log.getLogText();
                builder.u("OK", new DialogButtonAction((byte)1));
                // Send re-enters this class with kind 1, which falls into the default branch
                // below.
                builder.v(R.string.send, new LogDialogListener(activity, (byte)1)); //DialogInterface.OnClickListener listener
                DialogButtonAction clearAction = new DialogButtonAction((byte)2);
                // The clear label and its kind 2 action, which empties Log.logBuffer and
                // Log.lastError, are set directly on params rather than through a builder call.
                params.k = params.a.getText(R.string.clear);
                params.l = clearAction;
                androidx.appcompat.app.l dialog1 = builder.a();
                // Touching outside the dialog does not close it, and styling and the view lookup
                // come after show(), once the dialog's views exist.
                dialog1.setCanceledOnTouchOutside(false);
                dialog1.show();
                Log.styleDialog(dialog1, activity);
                TextView textView = dialog1.findViewById(android.R.id.message);
                // A small 10sp size fits more of the long log; the null check skips resizing when
                // no message view is found.
                if(textView != null)
                    textView.setTextSize(10);
                return;
            }
            default:
            {
                APro activity = this.activity;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "[" + activity.getPackageName() + "] App debug info");
                // The body is the debug info, a dashed separator, then the log text; the chooser
                // gets a null title.
                intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(Log.getDebugInfo()).append("\n\n---------------\n\n").append((Object) Log.getLogText()).toString());
                activity.startActivity(Intent.createChooser(intent, null));
            }
        }
    }
}
