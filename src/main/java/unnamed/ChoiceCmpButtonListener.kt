/*
 * Handles a click on a consent-dialog button by switching on a byte action code. Codes 0 and 1
 * change consent through the fragment's view model, save it, and then observe a LiveData from
 * LiveDataProvider with a FragmentObserver tied to the fragment. Code 2 adds a RegionProvider
 * fragment, and every other code reports the second action button and starts login.
 */
package unnamed

import android.view.View
import com.inmobi.cmp.ChoiceCmp
import com.inmobi.cmp.model.ActionButton

internal class ChoiceCmpButtonListener(private val fragment: GdprDialogFragment, private val action: Byte) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Codes other than 0, 1 and 2 all fall through to the else branch.
        when (action.toInt()) {
            0 -> {
                with(fragment.viewModel) {
                    consentManager.acceptAll()
                    // Saving right after acceptAll means the stored consent already includes the
                    // acceptance before any result is observed.
                    persistConsent()
                    with(gbcConsentHandler) {
                        // Accept all Google Basic Consent items and merge in the stored ones
                        if (GbcConsentState.isApplicable) {
                            val gbcVector = GbcConsentState.consentVector
                            gbcVector.setAllOwnedItems()
                            val storedVector = storage.getVector(40)
                            // Only set ids are copied over, so the merge can add bits but never
                            // clear one set by setAllOwnedItems; the vector is then written back
                            // under the same key it was read from.
                            storedVector?.forEach { isSet, id -> if (isSet) gbcVector.set(id) }
                            storage.setVector(40, gbcVector)
                            callback?.onGoogleBasicConsentChange(GbcConsentState.getGoogleBasicConsents())
                        }
                    }
                }
                // Passing the fragment as lifecycle owner ties the observer to the fragment's
                // lifecycle.
                LiveDataProvider.actionResult(6).observe(
                    fragment,
                    FragmentObserver(fragment, 1)
                )
            }

            1 -> {
                with(fragment.viewModel) {
                    // The if/else is an expression, so one observe call below attaches
                    // FragmentObserver(fragment, 2) to whichever LiveData the chosen branch
                    // returns.
                    if (ViewUtils.isLoginFlowEnabled()) {
                        with(ChoiceCmp) {
                            callback?.onActionButtonClicked(ActionButton.ACTION_BUTTON_1)
                            setLoginProcessStart()
                        }
                        LiveDataProvider.loginResult(13)
                    } else {
                        consentManager.rejectAll()
                        persistConsent()
                        gbcConsentHandler.rejectAll()
                        LiveDataProvider.actionResult(7)
                    }.observe(
                        fragment,
                        FragmentObserver(fragment, 2)
                    )
                }
            }

            2 -> {
                fragment.run {
                    // With no activity, the elvis returns from onClick and nothing is added.
                    val ft = activity?.supportFragmentManager?.beginTransaction() ?: return
                    // Container id 0 adds the fragment without placing it in a view.
                    ft.add(0, RegionProvider(), "e0.a").commit()
                }
            }

            else -> {
                // Same login steps as case 1, but reports the second button and never changes
                // consent.
                with(fragment.viewModel) {
                    with(ChoiceCmp) {
                        callback?.onActionButtonClicked(ActionButton.ACTION_BUTTON_2)
                        setLoginProcessStart()
                    }
                    LiveDataProvider.loginResult(14).observe(
                        fragment,
                        FragmentObserver(fragment, 0)
                    )
                }
            }
        }
    }
}
