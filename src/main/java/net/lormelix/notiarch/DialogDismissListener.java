package net.lormelix.notiarch;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Refreshes one adapter row when a dialog closes, unless the first entry of the checked array is
 * true. Both types behave the same; the type only chooses which helper class the owner is cast to.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final byte type;
    @NonNull public final AdapterHelper owner;
    /**
     * Held by reference, so a value written into checked[0] after construction, while the dialog
     * is open, is the one onDismiss sees.
     */
    public final boolean[] checked;
    public final int position;

    public DialogDismissListener(@NonNull AdapterHelper owner, boolean[] checked, int position, byte type) {
        this.type = type;
        this.owner = owner;
        this.checked = checked;
        this.position = position;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        boolean[] checked;
        int position;
        byte type = this.type;
        AdapterHelper owner = this.owner;
        switch (type) {
            case 0:
                owner = (NotiListAdapter) owner;
                checked = this.checked;
                position = this.position;

                // notifyItemChanged rebinds the row at position so it is redrawn.
                if (!checked[0])
                    ((RecyclerView.Adapter) owner.adapter).notifyItemChanged(position);
                break;

            default:
                owner = (AdpHelperForPackage) owner;
                checked = this.checked;
                position = this.position;

                if (!checked[0])
                    ((RecyclerView.Adapter) owner.adapter).notifyItemChanged(position);
                break;
        }
    }
}
