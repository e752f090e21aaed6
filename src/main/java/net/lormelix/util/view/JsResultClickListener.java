/*
 * Dialog button listener that completes a WebView JsResult: codes 0 and 1 confirm it, and any
 * other code cancels it.
 */
package net.lormelix.util.view;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    /**
     * Fixed per button; AppWebChromeClient passes 0 for alert OK, 1 for confirm Yes and 2 for No.
     */
    public final byte buttonType;
    public final JsResult result;
    public JsResultClickListener(JsResult result, byte buttonType) {
        this.buttonType = buttonType;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        byte buttonNo = buttonType;
        JsResult result = this.result;
        switch(buttonNo) {
            case 0: //alert ok
                result.confirm();
                break;
            case 1: //confirm yes
                result.confirm();
                break;
            default:
                result.cancel();
        }
    }
}
