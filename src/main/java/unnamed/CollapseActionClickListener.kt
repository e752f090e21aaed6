/*
 * Handles clicks for a collapse fragment. Action 0 logs a collapse event and dismisses the
 * fragment. Any other action fills the storage disclosure: when a URL is set it fetches the
 * disclosure asynchronously, and otherwise it shows the stored message in red.
 */
package unnamed

import android.view.View
import androidx.lifecycle.liveData
import com.inmobi.cmp.R

internal class CollapseActionClickListener(
    val fragment: CollapseFragment,
    val action: Byte,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action.toInt()) {
            0 -> {
                // ensures ConsentLogger is initialised
                ConsentLogger.sessionId
                // viewModel must be initialised before logging
                fragment.viewModel
                // Maps the type's ordinal to the number passed to ViewUtils.elementTypeName;
                // ordinal 1 yields 2, and ordinals outside 0 to 2 fall back to 8, the same as
                // ordinal 0.
                val elementType = when (ConsentCodeMapper.ordinalOf(fragment.args.type)) {
                    0 -> 8
                    1 -> 2
                    2 -> 10
                    else -> 8
                }
                ConsentLogger.tracker.logEvent("collapseElement", ViewUtils.elementTypeName(elementType) + "-id:" + fragment.args.id)
                fragment.dismiss()
            }
            else -> {
                if (fragment.args.storageDisclosureUrl.isNotEmpty()) {
                    with(fragment) {
                        val repository = viewModel.repository
                        val url = args.storageDisclosureUrl
                        // The suspending fetch starts once the fragment is an active observer, and
                        // its emitted result is passed to handleStorageDetailDisclosureStorage.
                        liveData { emit(repository.getStorageDisclosure(url)) }
                            .observe(this) { handleStorageDetailDisclosureStorage(it) }
                    }
                } else {
                    fragment.storageDisclosureTextView?.text = fragment.args.storageDisclosureMessage
                    // With no context, for example when the fragment is detached, the text is
                    // still set but the red colour is skipped.
                    fragment.context?.let { context ->
                        fragment.storageDisclosureTextView?.setTextColor(context.getColor(R.color.colorRed))
                    }
                }
            }
        }
    }
}
