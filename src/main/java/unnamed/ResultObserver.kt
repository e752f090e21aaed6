/*
 * Observes results for an item-click fragment: mode 0 reloads the view model's stacks into the
 * adapter, and every other mode dismisses the bottom sheet tagged "w6" and finishes the host
 * activity.
 */
package unnamed

import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ResultObserver(
    val fragment: ItemClickListener,
    val mode: Byte
) : Observer<Any> {

    override fun onChanged(data: Any) {

        when (mode) {
            0.toByte() -> {
                // data must be a Boolean or this cast throws; its value is not used afterwards.
                val value = data as Boolean
                with(fragment) {
                    val stacks = viewModel.getStacks()
                    stacksAdapter.items = stacks
                    stacksAdapter.notifyDataSetChanged()
                }
            }

            1.toByte() -> {
                val errorMessage = data as String

                (fragment.activity?.supportFragmentManager
                    ?.findFragmentByTag("w6") as BottomSheetDialogFragment?)?.dismiss()

                fragment.activity?.finish()
            }

            else -> {
                // data must be a String here, as in mode 1; a null activity skips both the dismiss
                // and the finish.
                val errorMessage = data as String

                (fragment.activity?.supportFragmentManager
                    ?.findFragmentByTag("w6") as BottomSheetDialogFragment?)?.dismiss()

                fragment.activity?.finish()
            }
        }
    }
}
