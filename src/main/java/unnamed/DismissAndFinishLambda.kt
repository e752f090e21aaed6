/*
 * Zero-argument callback that dismisses the dialog first, then finishes the dialog's activity when
 * getActivity returns one.
 */
package unnamed

import android.app.Activity

import kotlin.jvm.internal.Lambda

/* Dismisses the dialog and finishes its activity. */
internal class DismissAndFinishLambda(
    val dialog: CmpDialog,
    val kind: Byte
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        this.dialog.dismiss()
        val act: Activity? = this.dialog.getActivity()
        act?.finish()
    }
}
