/*
 * Switches the partners dialog between four partner lists from a popup menu. Each kind dismisses
 * the popup, sets the matching toolbar title, stores a display mode and refreshes the list.
 */
package unnamed

import android.view.View
import android.widget.PopupWindow
import com.inmobi.cmp.R

class PartnersMenuClickListener(
    val popupWindow: PopupWindow,
    val dialog: PartnersDialog,
    val kind: Byte,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Kinds 0, 1 and 2 map to modes 1, 2 and 3; any other kind, not only 3, selects mode 4
        // with the Google partners title.
        when (kind.toInt()) {
            0 -> {
                // The popup closes first in every branch, before the title and mode change.
                popupWindow.dismiss()
                dialog.titleView?.setText(dialog.getString(R.string.all_partners_toolbar_title))
                dialog.viewModel.displayMode = 1
                dialog.refreshPartners()
            }
            1 -> {
                popupWindow.dismiss()
                dialog.titleView?.setText(dialog.getString(R.string.iab_partners_toolbar_title))
                dialog.viewModel.displayMode = 2
                dialog.refreshPartners()
            }
            2 -> {
                popupWindow.dismiss()
                dialog.titleView?.setText(dialog.getString(R.string.non_iab_partners_toolbar_title))
                dialog.viewModel.displayMode = 3
                dialog.refreshPartners()
            }
            else -> {
                popupWindow.dismiss()
                dialog.titleView?.setText(dialog.getString(R.string.google_partners_toolbar_title))
                dialog.viewModel.displayMode = 4
                dialog.refreshPartners()
            }
        }
    }
}
