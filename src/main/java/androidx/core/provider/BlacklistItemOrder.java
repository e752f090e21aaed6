package androidx.core.provider;

import java.util.Comparator;

import net.lormelix.notiarch.BlacklistItem;

/**
 * Order of a per-app list (app lambda, kind 7): chosen apps first, then by label, ignoring case.
 */
public final class BlacklistItemOrder implements Comparator<BlacklistItem> {
    public final byte kind;

    public BlacklistItemOrder(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(BlacklistItem first, BlacklistItem second) {
        if (first.selected != second.selected)
            return first.selected ? -1 : 1;
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(first.label), String.valueOf(second.label));
    }
}
