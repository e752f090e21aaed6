/*
 * Records purpose restrictions per id, grouping ids into sets keyed by each restriction's hash
 * string. updateSelection first checks the selection against the vendor's purpose sets in config
 * and silently ignores it if the vendor is unknown or the purpose does not fit the restriction
 * type. It then moves the id out of any other key for the same purpose and into the selection's
 * key. Keys whose sets become empty are removed, and the LinkedHashMap keeps keys in insertion
 * order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConsentTracker {
    public List pending;
    public ConsentPurposeMap config;
    public List items;
    /**
     * Maps each restriction's hash string to the insertion-ordered set of ids recorded under it.
     */
    public final LinkedHashMap selectionsByKey;

    public ConsentTracker(ConsentPurposeMap config) {
        items = kotlin.collections.u.a;
        pending = kotlin.collections.u.a;
        selectionsByKey = new LinkedHashMap();
        this.config = config;
    }

    public final void updateSelection(int id, PurposeRestriction selection) throws androidx.concurrent.futures.b {
        RestrictionTypeValue restrictionType = selection.restrictionType;
        int pid = selection.purposeId;

        ConsentPurposeMap cfg = this.config;
        // With no config, no vendor checks apply and every selection is recorded.
        if (cfg != null) {
            PurposeConsent pc = (PurposeConsent) cfg.vendors.get(String.valueOf(id));
            // Ids with no entry in the config's vendor map are ignored.
            if (pc == null) {
                return;
            }
            Set category1 = pc.purposes;
            Set category2 = pc.legIntPurposes;
            Set mandatory = pc.flexiblePurposes;

            // NOT_ALLOWED is accepted only when the purpose is in purposes or legIntPurposes.
            if (restrictionType == RestrictionTypeValue.NOT_ALLOWED) {
                if (!category2.contains(Integer.valueOf(pid)) && !category1.contains(Integer.valueOf(pid))) {
                    return;
                }
            } else {
                // Other types are checked only when the vendor has flexible purposes: ordinal 1
                // needs pid in flexiblePurposes and legIntPurposes, ordinal 2 needs it in
                // flexiblePurposes and purposes, and any other ordinal is dropped.
                if (!mandatory.isEmpty()) {
                    int ordinal = restrictionType.ordinal();
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            return;
                        }
                        if (!mandatory.contains(Integer.valueOf(pid)) || !category1.contains(Integer.valueOf(pid))) {
                            return;
                        }
                    } else {
                        if (!mandatory.contains(Integer.valueOf(pid)) || !category2.contains(Integer.valueOf(pid))) {
                            return;
                        }
                    }
                }
            }
        }

        String targetKey = selection.toHashString();

        LinkedHashMap map = this.selectionsByKey;
        // The target key gets a set up front so the final add always has a set to go into.
        if (!map.containsKey(targetKey)) {
            LinkedHashSet newSet = new LinkedHashSet();
            map.put(targetKey, newSet);
        }

        // collect every stored restriction that already contains this id
        Iterable entries = map.entrySet();
        // Matches are gathered into a list first so the map is not changed while its entry set is
        // being iterated.
        ArrayList matchingSelections = new ArrayList();
        for (Object entryObj : entries) {
            Map.Entry mapEntry = (Map.Entry) entryObj;
            Set idSet = (Set) mapEntry.getValue();
            if (idSet.contains(Integer.valueOf(id))) {
                String key = (String) mapEntry.getKey();
                PurposeRestriction parsed = ViewUtils.parsePurposeRestriction(key);
                matchingSelections.add(parsed);
            }
        }

        // drop the id from older restrictions on the same purpose
        Iterator iterator = matchingSelections.iterator();
        while (iterator.hasNext()) {
            PurposeRestriction sel = (PurposeRestriction) iterator.next();
            // E.g. id 5 is under key A for purpose 2 and a purpose 2 selection with key B arrives:
            // 5 leaves A's set, A is removed if now empty, and 5 joins B, so each id stays under
            // one key per purpose.
            if (sel.purposeId == pid && !targetKey.equals(sel.toHashString())) {
                String oldHash = sel.toHashString();
                Set oldSet = (Set) map.get(oldHash);
                if (oldSet != null) {
                    oldSet.remove(id);
                    if (oldSet.isEmpty()) {
                        map.remove(oldHash);
                    }
                }
            }
        }

        Set targetSet = (Set) map.get(targetKey);
        if (targetSet != null) {
            targetSet.add(id);
        }
    }
}
