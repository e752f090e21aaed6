/*
 * Takes a background task's result and acts on it by kind. Kind 0 shows a String in a dialog with
 * send and Log buttons, kind 1 launches a chooser for an Intent, and any other kind shows a
 * SpannableStringBuilder in a dialog with send and clear buttons. The buttons lead back through
 * LogDialogClickListener to new tasks whose results return here as kind 1 or 2.
 */
package net.lormelix.util;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.function.Consumer;

import net.lormelix.notiarch.APro;
import net.lormelix.notiarch.R;

public final class LogDialogConsumer implements Consumer
{

    public final byte kind;
    public final APro app;

    public LogDialogConsumer(APro app, byte kind)
    {

        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void accept(Object result)
    {
        switch(kind)
        {
            case 0:
                // The producing task must return a String for this kind, or the cast throws
                // ClassCastException.
                String log = (String) result;
                DialogHelper.dismissLoading();

                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(app);
                builder.setTitle(R.string.application);
                builder.setMessage(log);
                builder.setPositiveButton(R.string.ok, null);
                builder.setNegativeButton(R.string.send, new LogDialogClickListener(app, (byte) 0));
                LogDialogClickListener logListener = new LogDialogClickListener(app, (byte) 1);
                builder.setNeutralButton("Log", logListener);
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // This runs after show() so the message view is looked up on the displayed dialog,
                // and the null check skips the resize if it is absent.
                Log.styleDialog(dialog, app);
                TextView text = dialog.findViewById(android.R.id.message);
                if(text != null)
                    text.setTextSize(11);
                break;

            case 1:
                Intent send = (Intent) result;
                // Any Throwable from starting the chooser is logged rather than passed to the
                // caller.
                try
                {
                    app.startActivity(Intent.createChooser(send, null));
                }
                catch(Throwable e)
                {
                    Log.e("Log", "sendAction", e);
                }
                break;

            default:
                // The task must return a SpannableStringBuilder here, so styled spans in the log
                // text reach the message view.
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) result;

                com.google.android.material.dialog.MaterialAlertDialogBuilder builder2 = new com.google.android.material.dialog.MaterialAlertDialogBuilder(app);
                builder2.setTitle("Last 300 log messages");
                builder2.setMessage(spannableStringBuilder);
                builder2.setPositiveButton(R.string.ok, null);
                builder2.setNegativeButton(R.string.send, new LogDialogClickListener(app, (byte) 2));
                // Clear empties Log.logBuffer through DialogClickListener kind 0.
                builder2.setNeutralButton(R.string.clear, new DialogClickListener((byte) 0));
                androidx.appcompat.app.AlertDialog dialog2 = builder2.create();
                dialog2.setCanceledOnTouchOutside(false);
                dialog2.show();

                Log.styleDialog(dialog2, app);
                TextView text2 = dialog2.findViewById(android.R.id.message);
                if(text2 != null)
                    text2.setTextSize(10);
                break;
        }
    }
}
