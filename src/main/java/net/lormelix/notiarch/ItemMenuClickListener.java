/*
 * Handles two kinds of dialog clicks selected by type. For type 0, owner is the main activity and
 * args is a list of Pair entries in the same order as the dialog rows. The first value of the
 * chosen pair picks an action on the notification item, and each action logs an analytics event.
 * For any other type, owner is the list helper and args is a one-element boolean array; the flag
 * is set and all notifications of the app are deleted.
 */
package net.lormelix.notiarch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;


/**
 * Click listener for the notification item menu and for the undo action.
 */
public final class ItemMenuClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects the item menu; every other value selects the removal branch.
     */
    public final byte type;
    public final Object owner;
    /**
     * An ArrayList of Pair for type 0, a boolean[] for any other type.
     */
    public final Object args;
    public final DBDataItem item;
    /**
     * May be null in the item menu, where only action 106 checks it, but the removal branch
     * dereferences it.
     */
    public final DBDataItem appItem;

    public ItemMenuClickListener(Object owner, Object args, DBDataItem item, DBDataItem app, byte type) {
        this.type = type;
        this.owner = owner;
        this.args = args;
        this.item = item;
        this.appItem = app;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(type) {
            case 0:
                AMain activity = (AMain)owner;
                ArrayList actions = (ArrayList)args;
                // The index of the clicked row selects the pair; a null entry is logged and
                // ignored.
                androidx.core.util.Pair action = (androidx.core.util.Pair)actions.get(which);
                Log.v("AMain", "menuForItem, onClick: " + action);
                if(action == null) {
                    Log.w("AMain", "menuForItem, onClick, no action");
                    return;
                }
                // The Integer is unboxed, and a code outside 101 to 107 does nothing.
                switch((Integer)action.first) {
                    case 101:
                        App.openNotificationFromItem(activity, item, appItem);
                        com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_item", "menu_item_open_noti");
                        break;
                    case 104:
                        NotificationStorage.remove(item);
                        com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_item", "menu_item_delete_notification");
                        break;
                    case 105:
                        Log.v("NotificationStorage", "removeNotificationImg".concat(AppBase.debuggable ? ": " + item : ""));
                        // Package id and data id are read here and handed to a
                        // RemoveNotificationImageTask run through TaskRunner.
                        int itemPackageId = item.getInt("id_package");
                        long dataId = item.getDataId();
                        TaskRunner.ensureAsyncResult("NotificationStorage, removeNotificationImg", new RemoveNotificationImageTask(itemPackageId, dataId));
                        com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_item", "menu_item_delete_image");
                        break;
                    case 106:
                        // Without an app item there is no package name, so action 106 does
                        // nothing.
                        if(appItem != null) {
                            App.openApp(activity, appItem.getStringOrEmpty("package"));
                            com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_item", "menu_item_open_app");
                        }
                        break;
                    case 107:
                        // The search is cleared before the app's notifications are shown.
                        activity.clearSearch();
                        activity.showAppNotifications(item);
                        com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_item", "menu_item_notifications");
                        break;
                    case 103:
                        String title = item.getString("title");
                        String text = item.getString("text");
                        String textBig = item.getString("textBig");
                        String subText = item.getString("textSub");
                        String msg;
                        // The body is the big text, else the text, else the title; a sub text is
                        // appended on its own line. E.g. title A, text B, sub text C and no big
                        // text give B, then B\nC, then A\nB\nC.
                        if(!TextUtils.isEmpty(textBig))
                            msg = textBig;
                        else if(!TextUtils.isEmpty(text))
                            msg = text;
                        else
                            msg = title;
                        if(!TextUtils.isEmpty(subText))
                            msg += "\n" + subText;
                        msg = title == null ? msg : title + "\n" + msg;

                        ClipboardManager clipboard = (ClipboardManager)AppBase.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The title doubles as the clip label.
                        clipboard.setPrimaryClip(ClipData.newPlainText(title, msg));
                        Toast.makeText(AppBase.instance, R.string.copied, Toast.LENGTH_SHORT).show();
                        com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_item", "menu_item_clipboard");
                        break;
                    case 102:
                        App.shareNotificationItem(activity, item, appItem);
                        com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_item", "menu_item_share");
                        break;
                }
                break;
            default:
                NotiListAdapter helper = (NotiListAdapter)owner;
                // The array belongs to whoever created this listener, so it can read the flag
                // after the click.
                boolean[] isUndo = (boolean[])args;
                isUndo[0] = true;
                // The item's data id serves as the package id; the app item's data id is passed
                // alongside it.
                int packageId = item.getDataId();
                NotificationStorage.removeNotificationsByPackageId(helper.activity, packageId, appItem.getDataId());
                // The app's row leaves the list with its notifications.
                helper.adapter.removeItem(appItem);
                break;
        }
    }
}
