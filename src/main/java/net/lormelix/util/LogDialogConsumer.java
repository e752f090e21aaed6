package net.lormelix.util;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.function.Consumer;

import net.lormelix.notiarch.APro;
import net.lormelix.notiarch.R;

/**
 * The result type depends on kind: 0 expects a String, 1 an Intent, and any other kind a
 * SpannableStringBuilder. Any other type throws ClassCastException.
 */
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
                String log = (String) result;
                Dialogs.prepare();

                com.google.android.material.dialog.b builder = new com.google.android.material.dialog.b(app);
                androidx.appcompat.app.g params0 = (androidx.appcompat.app.g) builder.c;
                params0.d = params0.a.getText(R.string.application);
                params0.f = log;
                builder.t(R.string.ok, null);
                // Send runs the send task, whose result comes back to this class as kind 1.
                builder.v(R.string.send, new LogDialogClickListener(app, (byte) 0));
                // This listener shows the log view through kind 2, which is handled by the default
                // branch.
                LogDialogClickListener logListener = new LogDialogClickListener(app, (byte) 1);
                params0.k = "Log";
                params0.l = logListener;
                androidx.appcompat.app.l dialog = builder.a();
                // The dialog can only be closed with its buttons, not by touching outside.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                Log.styleDialog(dialog, app);
                // The message view is looked up after show() and may be null, so its size is set
                // only if found.
                TextView text = dialog.findViewById(android.R.id.message);
                if(text != null)
                    text.setTextSize(11);
                break;

            case 1:
                Intent send = (Intent) result;
                // Errors from starting the chooser are logged rather than thrown.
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
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) result;

                com.google.android.material.dialog.b builder2 = new com.google.android.material.dialog.b(app);
                ((androidx.appcompat.app.g) builder2.c).d = "Last 300 log messages";
                ((androidx.appcompat.app.g) builder2.c).f = spannableStringBuilder;
                builder2.t(R.string.ok, null);
                builder2.v(R.string.send, new LogDialogClickListener(app, (byte) 2));
                androidx.appcompat.app.g params = (androidx.appcompat.app.g) builder2.c;
                params.k = params.a.getText(R.string.clear);
                // Clear empties Log.logBuffer through DialogClickListener kind 0.
                params.l = new DialogClickListener((byte) 0);
                androidx.appcompat.app.l dialog2 = builder2.a();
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
