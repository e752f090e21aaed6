package unnamed

import com.inmobi.cmp.core.model.Vector

import java.util.ArrayList
import java.util.TreeSet

/**
 * A view model class useful to different consent views
 */
internal class ConsentItemsViewModel2(
    val settings: CmpSettings,
    val model: TcModel,
    val repository: PortalConfig,
    val purposeInfos: ConsentPurposeMap,
    val allPurpose: PurposeModel?,
    val purposeIds: List<Int>,
    val legIntIds: List<Int>,
    val specialFeatureIds: List<Int>,
    val flexIds: List<Int>
) : androidx.lifecycle.y0() {

    var loaded = false
    var displayMode = 1

    /**
     * Filters collected consent items by search text
     *
     * @param searchText the text to search
     * @return filtered list of all consent objects
     */
    fun filterItems(searchText: String): ArrayList<SwitchItemData>? {
        // Ordinal 0 combines vendor, leg-int and purpose items in that order, with an all-purpose
        // header in front when allPurpose is set. Ordinals 1–3 give one list each. Any other
        // ordinal returns null.
        val complete = when (ModeUtils.ordinalOf(displayMode)) {
            0 -> {
                val complete = collectVendorItems()
                complete.addAll(collectLegIntItems())
                complete.addAll(collectPurposeItems())
                val header = allPurpose?.let { allPurpose ->
                    val allConsent = allPurpose.purposeIds.all { model.purposeConsents.get(it) == true }
                    SwitchItemData(allPurpose, allConsent, 0, 4, null, null, 116)
                }
                header?.let { complete.add(0, it) }
                complete
            }
            1 -> collectLegIntItems()
            2 -> collectVendorItems()
            3 -> collectPurposeItems()
            else -> {
                com.google.firebase.sessions.l.n()
                return null
            }
        }

        // Inserted after the header, so the back row ends up first.
        complete.add(0, SwitchItemData(null, null, 3, 0, settings.getTexts().backLabel, null, 91))

        // Returns a new filtered list; the name match ignores case.
        return ArrayList(complete.filter {
            kotlin.text.o.G0(it.item.name, searchText, true)
        })
    }

    /**
     * Collects items for the GVL vendors that have a value in the vendor consents
     *
     * @return list of consent items
     */
    fun collectLegIntItems(): ArrayList<SwitchItemData> {
        val list = ArrayList<SwitchItemData>()
        model.gvl?.let { vendorList ->
            vendorList.vendors.forEach { (_, purpose) ->
                val owned = model.vendorConsents.get(purpose.id)
                if (owned != null) {
                    val purposeIds = purpose.purposeIds
                    val consentedLegs = repository.coreConfig.purposeIds
                    var added = false
                    // The consent value is copied only when the vendor declares at least one
                    // purpose listed in coreConfig.purposeIds. Otherwise the item has a null
                    // state. Each vendor is added at most once.
                    if (purposeIds.isNotEmpty()) {
                        for (p in purposeIds) {
                            if (consentedLegs.contains(p)) {
                                // one matching purpose is enough
                                list.add(SwitchItemData(purpose, model.vendorConsents.get(purpose.id), 0, 0, null, null, 124))
                                added = true
                                break
                            }
                        }
                    }
                    if (!added) {
                        list.add(SwitchItemData(purpose, null, 0, 0, null, null, 124))
                    }
                }
            }
        }
        return list
    }

    /**
     * Collects items for the purposes of the purpose map
     *
     * @return list of consent items
     */
    fun collectPurposeItems(): ArrayList<SwitchItemData> {
        val purposes: Vector = model.publisherCustomConsents
        val list = ArrayList<SwitchItemData>()
        purposeInfos.items.forEach { i ->
            val id = i.value.id
            // Purposes without an entry in publisherCustomConsents are skipped.
            if (purposes.get(id) != null) {
                val info = i.value
                list.add(
                    SwitchItemData(
                        PurposeModel(
                            info.id, info.name, null, null, null, null, null, null, null,
                            info.description, null, 0, null, null, null, null, null, 914940
                        ),
                        purposes.get(id), 0, 3, null, null, 116)
                )
            }
        }

        return list
    }

    /**
     * Collects items for the vendors of the portal config
     *
     * @return list of consent items
     */
    fun collectVendorItems(): ArrayList<SwitchItemData> {
        val custom: Vector = model.publisherVendorConsents
        val items = ArrayList<SwitchItemData>()
        repository.coreConfig.publisherVendors.items.forEach {
            // Vendors without an entry in publisherVendorConsents are skipped.
            if (custom.get(it.id) != null) {
                items.add(
                    SwitchItemData(
                        it.toItem(),
                        custom.get(it.id),
                        0, 2, null, null, 116
                    )
                )
            }
        }
        return items
    }

    /**
     * Builds the description text of the items
     *
     * @param set ids of the items to describe
     * @param mode the kind of items
     * @return description text
     */
    fun buildDescriptionText(set: Set<Int>, mode: Int): String? {
        // Mode 0 is rejected before any lookup.
        if (mode == 0) {
            throw NullPointerException()
        }
        var text = ""

        // Ordinals 0–3 filter against the constructor lists. Ordinal 4 uses set itself, so every
        // id passes.
        val (idList, categories: Map<String, DisplayItem>?) = when (ModeUtils.ordinalOf(mode)) {
            0 -> purposeIds.toSet() to model.gvl?.purposes
            1 -> legIntIds.toSet() to model.gvl?.legIntPurposes
            2 -> specialFeatureIds.toSet() to model.gvl?.specialFeatures
            3 -> flexIds.toSet() to model.gvl?.flexPurposes
            4 -> set.toSet() to model.gvl?.dataCategories
            else -> {
                com.google.firebase.sessions.l.n()
                return null
            }
        }

        // sorted ids that belong to the selected kind
        TreeSet<Int>().apply {
            addAll(set)
        }.filter {
            idList.contains(it)
        }.forEach map@ {
            // With no GVL, or an id missing from the map, that id is skipped. This can yield an
            // empty string, not null.
            if (categories == null) return@map
            val item = categories[it.toString()] ?: return@map
            // For example, ids {3, 1} produce the line for 1 and then for 3, each written as "•
            // name.\n".
            text += "• ${String.format("%s.", item.name)}\n"
        }

        return text
    }
}
