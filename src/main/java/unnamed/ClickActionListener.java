/*
 * Handles clicks for several unrelated screens through one listener, choosing the behavior from
 * the action byte and reading its two Object arguments as the types that code expects. Codes 1, 2,
 * 3 and 6 open a URL with a VIEW intent and log a missing handler instead of crashing. Code 0
 * closes a dialog before running a callback, and code 4 forwards item data to the holder's
 * handler. Code 5 replays the click onto another view, and any other code adds a ConsentDialog
 * under the tag "e2" if none is there yet. A code paired with arguments of the wrong types fails
 * with a ClassCastException only when the click arrives, not at construction.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import kotlin.jvm.functions.Function0;

import net.lormelix.notiarch.NotiAdapter;

public final class ClickActionListener implements View.OnClickListener {

    /**
     * Its type depends on action, for example an AlertDialog for code 0, a String URL as argument2
     * for codes 1 to 3, or a TextView for code 5.
     */
    public final Object argument;
    public final Object argument2;
    public final byte action;

    /**
     * Fixes the action to 5, storing the link TextView and the view that later receives the
     * replayed click.
     */
    public ClickActionListener(NotiAdapter holder, TextView linkTextView, View view) {
        this.action = (byte) 5;
        this.argument = linkTextView;
        this.argument2 = view;
    }

    /**
     * The caller must pair the code with arguments of the types onClick casts them to for that
     * code.
     */
    public ClickActionListener(Object obj, Object obj2, byte i) {
        this.action = i;
        this.argument = obj;
        this.argument2 = obj2;
    }


    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                final AlertDialog dialog = (AlertDialog) argument;
                final Function0 reSendFun = (Function0) argument2;

                // Dismissing first means the callback runs with the dialog already closed.
                dialog.dismiss();
                reSendFun.invoke();
                return;

            case 1:
                final CcpaPrivacyDialog privacyDialog = (CcpaPrivacyDialog) argument;
                final String policyUrl = (String) argument2;
                  try {
                    // An empty URL does nothing, and a URL no app can open lands in the catch and
                    // is only logged.
                    if (policyUrl.length() > 0) {
                      android.content.Intent viewIntent = new android.content.Intent("android.intent.action.VIEW");
                      android.net.Uri uri = android.net.Uri.parse(policyUrl);
                      viewIntent.setData(uri);
                      privacyDialog.startActivity(viewIntent);
                    }
                  } catch (ActivityNotFoundException e) {
                    Log.e("r3", "No a valid URL has been passed");
                  }
                return;

            case 2:
                final LinkFragment linkFragment = (LinkFragment) argument;
                 final String url = (String) argument2;
                   // getContext() is null once the fragment is detached, and then the click is
                   // ignored; unlike codes 1 and 3, an empty URL is not skipped here.
                   android.content.Context context = linkFragment.getContext();
                  if (context != null) {
                    try {
                    android.content.Intent viewIntent = new android.content.Intent("android.intent.action.VIEW");
                    android.net.Uri uri = android.net.Uri.parse(url);
                    viewIntent.setData(uri);
                    context.startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                      Log.e("ClickActionListener", "No a valid URL has been passed");
                    }
                  }
                return;

            case 3:
                final CmpDialog cmpDialog = (CmpDialog) argument;
                final String cmpPolicyUrl = (String) argument2;
                try {
                  if (cmpPolicyUrl.length() > 0) {
                    android.content.Intent viewIntent = new android.content.Intent("android.intent.action.VIEW");
                    android.net.Uri uri = android.net.Uri.parse(cmpPolicyUrl);
                    viewIntent.setData(uri);
                    cmpDialog.startActivity(viewIntent);
                  }
                } catch (ActivityNotFoundException e) {
                  Log.e("w4", "No a valid URL has been passed");
                }
                return;

            case 4:
                SwitchItemViewHolder itemHolder = (SwitchItemViewHolder) argument;
                SwitchItemData data = (SwitchItemData) argument2;

                itemHolder.handler.onItemClick(data);
                return;

            case 5:

                TextView link = ((TextView) argument);
                View finalView = (View) argument2;

                // a tag of TRUE marks a click that is already handled as a link
                boolean proceedingLink = link != null && link.getTag() instanceof Boolean &&
                        (Boolean) link.getTag();

                net.lormelix.util.Log.v("AdpNotifications",
                        "supportClickableLinks, onClick: " + net.lormelix.util.ViewUtil.describe(view) + ", proceedingLink: " + proceedingLink);
                // Unless the tag marks a link click, the target view shows the pressed state, a
                // task is posted on it for 150 ms later, and performClick runs that view's own
                // click listener.
                if (!proceedingLink) {
                    ((View) finalView).setPressed(true);
                    finalView.postDelayed(new androidx.core.view.g0(finalView, (byte) 2), 150L);
                    finalView.performClick();
                }


                return;
            case 6:
                Context s = (Context) argument;
                PublisherCustomLink publisherCustomLink = (PublisherCustomLink) argument2;

                try {
                Intent intent = new Intent("android.intent.action.VIEW");
                // The link is parsed as stored; a link that no app can handle is logged instead
                // of crashing the click.
                intent.setData(Uri.parse(publisherCustomLink.link));
                s.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                  Log.e("ClickActionListener", "No a valid URL has been passed");
                }
                return;
            default:
                StackViewHolder holder = (StackViewHolder) argument;
                StackInfo stackInfo = (StackInfo) argument2;
                // A detached fragment has no activity, so the click does nothing.
                FragmentActivity activity = holder.fragment.getActivity();
                if (activity != null) {

                    // Looking up the tag first keeps a second tap from adding another dialog while
                    // one is already present.
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("e2");
                    if (fragment == null) {
                        int stackId = stackInfo.stackId;
                        ConsentDialog dialogFragment = new ConsentDialog();
                        Bundle args = new Bundle();
                        // The stack id travels in the arguments Bundle under "stack_id", so it is
                        // still there when the dialog fragment is recreated.
                        args.putInt("stack_id", stackId);
                        dialogFragment.setArguments(args);
                        FragmentManager fm = activity.getSupportFragmentManager();

                        // The add is built on a BackStackRecord directly with container id 0, so
                        // the dialog fragment gets no view container; commitInternal(false) does
                        // not allow state loss.
                        BackStackRecord it = new BackStackRecord(fm);
                        it.doAddOp(0, (Fragment) dialogFragment, "e2", 1);
                        it.commitInternal(false);
                    }


                }

        }
    }
}
