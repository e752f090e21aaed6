/*
 * Shows the GBC privacy screen as a dialog fragment, with a ConfirmFragment child holding the
 * choices and a save button. onCreate gets the view model, and onViewCreated then reads titles,
 * text and colours from it. So onCreate must have set the view model before the view is made.
 * Closing by cancel or the toolbar reports a dismissal and finishes the host activity. Saving goes
 * through GbcButtonListener.
 */
package unnamed

import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.inmobi.cmp.R
import com.inmobi.cmp.core.cmpapi.status.DisplayStatus
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.Regulations

internal class GbcFragment : PrivacyHeaderFragment(), ConsentListener {
    /**
     * Set only in onCreate when an activity exists; reading it before then throws.
     */
    lateinit var viewModel: GbcConsentViewModel
    /**
     * The view fields stay null until onViewCreated finds them, so each use is a safe call.
     */
    var descriptionView: TextView? = null
    var saveButton: Button? = null
    var scrollContainer: NestedScrollView? = null

    companion object {
        const val defaultIndex: Int = 0
    }

    /**
     * Cancelling, for example with back, reports the same dismissal as the toolbar close button;
     * with no activity, the finish is skipped.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        viewModel.callback?.onCMPUIStatusChanged(
            DisplayInfo(
                DisplayStatus.DISMISSED,
                "User dismissed GBC screen",
                Regulations.NA,
                true
            )
        )
        (activity ?: return).finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no activity, the method returns and leaves viewModel unset, so the later view setup
        // would throw when it reads it.
        if (activity == null) {
            return
        }
        // The view model is kept in this fragment's own store, so it survives recreation of this
        // fragment.
        viewModel = ViewModelProvider(viewModelStore, ViewModelFactory(5), CreationExtras.Empty)[GbcConsentViewModel::class]
    }

    /**
     * Item events are ignored on this screen; the choices are handled by the child
     * ConfirmFragment.
     */
    override fun onItemStateChanged(item: ConsentItem) {
    }

    override fun onItemSelected(item: ConsentItem) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment system attaches the view to the container
        // itself.
        return inflater.inflate(R.layout.gbc_privacy_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        descriptionView = view.findViewById(R.id.tv_gbc_description)
        saveButton = view.findViewById(R.id.btn_save_and_exit)
        scrollContainer = view.findViewById(R.id.sv_container)
        // The child is added under tag "d6" so the save listener can find it, and it is kept off
        // the back stack so back does not remove it alone.
        childFragmentManager.beginTransaction().add(R.id.gbc_fragment_container, ConfirmFragment(), "d6").disallowAddToBackStack().commit()
        // Each label falls back to a string resource when the data source, its labels, or the text
        // is null or empty; for example, an empty title shows we_value_your_privacy.
        toolbarTitle?.text = viewModel.dataSource?.gbcLabels?.title.orEmpty().ifEmpty {
            getString(R.string.we_value_your_privacy)
        }
        descriptionView?.text = viewModel.dataSource?.gbcLabels?.description.orEmpty().ifEmpty {
            getString(R.string.gbc_description)
        }
        // LinkMovementMethod makes links in the description clickable.
        descriptionView?.movementMethod = LinkMovementMethod.getInstance()
        // context is null once the fragment is detached, and then the link colour is not set.
        context?.let { safeContext ->
            descriptionView?.setLinkTextColor(safeContext.getColor(R.color.colorBlueAccent))
        }
        saveButton?.text = viewModel.dataSource?.gbcLabels?.saveAndExitLabel.orEmpty().ifEmpty {
            getString(R.string.save_and_exit)
        }
        // Mode 0 closes the screen and mode 1 saves and exits; see GbcButtonListener.
        toolbarIcon?.setOnClickListener(GbcButtonListener(fragment = this, mode = 0.toByte()))
        saveButton?.setOnClickListener(GbcButtonListener(fragment = this, mode = 1.toByte()))
        // Theme colours are optional one by one; any that are missing keep the layout's own
        // colour, and each given one becomes an int colour with toInt().
        val gbcTheme = colorTheme
        if (gbcTheme != null) {
            gbcTheme.backgroundColor?.let { bg ->
                view.setBackgroundColor(bg.toInt())
            }
            gbcTheme.borderColor?.let { border ->
                scrollContainer?.background = GradientDrawable().apply {
                    cornerRadius = 2.0f
                    setStroke(4, border.toInt())
                }
            }
            gbcTheme.bodyTextColor?.let { descColor ->
                descriptionView?.setTextColor(descColor.toInt())
            }
            gbcTheme.buttonBackgroundColor?.let { saveBg ->
                saveButton?.setBackgroundColor(saveBg.toInt())
            }
            gbcTheme.buttonTextColor?.let { saveText ->
                saveButton?.setTextColor(saveText.toInt())
            }
        }
        // Body font goes to the save button and powered-by font to the description.
        ViewUtils.applyFont(bodyFont, saveButton)
        ViewUtils.applyFont(poweredByFont, descriptionView)
    }
}
