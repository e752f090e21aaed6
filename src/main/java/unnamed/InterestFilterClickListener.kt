/*
 * Switches the partner list in a consent dialog to another filter when a popup entry is clicked.
 * On click, the listener closes the popup, sets the toolbar title, stores a filter number in the
 * fragment's view model and refreshes the list.
 */
package unnamed

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.inmobi.cmp.R

/**
 * filterMode 0 selects filter 1 and 1 selects filter 2. Any other byte falls through to filter 3.
 */
class InterestFilterClickListener(
    private val popupWindow: PopupWindow,
    private val partnersFragment: ConsentDialogFragment,
    private val filterMode: Byte
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when(filterMode) {
            0.toByte() -> {
                popupWindow.dismiss()

                // When the toolbar title is null, only the title update is skipped; the filter
                // still changes.
                val localToolbarTitle: TextView? = partnersFragment.toolbarTitle
                if (localToolbarTitle != null) {
                    localToolbarTitle.text = partnersFragment.getString(R.string.leg_interest_all_partners_toolbar_title)
                }

                partnersFragment.viewModel.partnerFilter = 1
                partnersFragment.refreshList()
            }
            1.toByte() -> {
                popupWindow.dismiss()

                val localToolbarTitle: TextView? = partnersFragment.toolbarTitle
                if (localToolbarTitle != null) {
                    localToolbarTitle.text = partnersFragment.getString(R.string.leg_interest_iab_partners_toolbar_title)
                }

                partnersFragment.viewModel.partnerFilter = 2
                partnersFragment.refreshList()
            }
            else -> {
                popupWindow.dismiss()

                val localToolbarTitle: TextView? = partnersFragment.toolbarTitle
                if (localToolbarTitle != null) {
                    localToolbarTitle.text = partnersFragment.getString(R.string.leg_interest_non_iab_partners_toolbar_title)
                }

                partnersFragment.viewModel.partnerFilter = 3
                partnersFragment.refreshList()
            }
        }
    }
}
