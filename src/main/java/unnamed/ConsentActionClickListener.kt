/*
 * Responds to clicks in the consent dialog: action 0 dismisses it, action 1 clears
 * legitimate-interest flags, and any other value sets them. Both changing branches touch the same
 * four groups in tcModel: purposes, vendors from the vendor list, non-IAB vendors and
 * publisher-owned items. Each then records a user interaction, logs an event and refreshes the
 * dialog's views so the UI shows the changed model.
 */
package unnamed

import android.view.View

internal class ConsentActionClickListener(
    val dialog: ConsentDialogFragment,
    val action: Byte,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any action other than 0 or 1, such as 2, takes the accept branch.
        when (action.toInt()) {
            0 -> {
                dialog.dismiss()
            }

            1 -> dialog.apply {
                // Set all legitimate purposes as objected
                viewModel.apply {
                    tcModel.apply {
                        // Only purposes that list at least one legitimate-interest vendor are
                        // changed; a null gvl or purposes map skips this step.
                        this.gvl?.purposes?.entries?.forEach {
                            if (it.value.legIntVendors.isNotEmpty()) {
                                purposeLegitimateInterests.unset(it.value.id)
                            }
                        }

                        // Vendors without legIntPurposes keep their current flag.
                        viewModel.vendorList.vendors.forEach {
                            if (it.legIntPurposes.isNotEmpty()) {
                                vendorLegitimateInterests.unset(it.id)
                            }
                        }

                        // Every non-IAB vendor is affected, with no filtering by purpose.
                        getNonIabVendors()?.forEach { (id, _) ->
                            nonIabVendorLegitimateInterests.unset(id.toInt())
                        }

                        publisherLegitimateInterests.unsetAllOwnedItems()
                    }
                }

                // ensures ConsentLogger is initialised
                ConsentLogger.sessionId
                InteractionTracker.onUserInteraction()
                ConsentLogger.tracker.logEvent(com.google.common.base.b.u(9), "_legitimatePurposesConsents")
                // Runs after tcModel is updated, so the refreshed views show the new flags.
                updateViews()
            }

            else -> {
                // Set all legitimate purposes as accepted
                dialog.viewModel.apply {
                    tcModel.apply {
                        this.gvl?.purposes?.entries?.forEach {
                            if (it.value.legIntVendors.isNotEmpty()) {
                                purposeLegitimateInterests.set(it.value.id)
                            }
                        }

                        dialog.viewModel.vendorList.vendors.forEach {
                            if (it.legIntPurposes.isNotEmpty()) {
                                vendorLegitimateInterests.set(it.id)
                            }
                        }

                        getNonIabVendors()?.forEach { (id, _) ->
                            nonIabVendorLegitimateInterests.set(id.toInt())
                        }

                        publisherLegitimateInterests.setAllOwnedItems()
                    }
                }

                // ensures ConsentLogger is initialised
                ConsentLogger.sessionId
                InteractionTracker.onUserInteraction()
                ConsentLogger.tracker.logEvent(com.google.common.base.b.u(8), "_legitimatePurposesConsents")

                dialog.updateViews()
            }
        }
    }
}
