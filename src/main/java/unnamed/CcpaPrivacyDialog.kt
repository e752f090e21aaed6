/*
 * Shows a US privacy notice as a dialog fragment and records the user's opt-out state. onCreate
 * builds the view model, and onViewCreated and onCancel read it afterwards. onViewCreated inflates
 * the layout, fills the title, body and three optional links from the view model, applies theme
 * colours and fonts, and wires the consent button and toolbar icon to click listeners.
 * CmpUtils.isDebug decides whether a child ConfirmFragment and footer text are added or the
 * container is hidden. Cancelling reports a dismissed status through the view model's callback and
 * finishes the host activity.
 */
package unnamed

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider

import com.inmobi.cmp.R
import com.inmobi.cmp.core.cmpapi.status.DisplayStatus
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.Regulations

class CcpaPrivacyDialog : PrivacyHeaderFragment() {

    /**
     * These stay null until onViewCreated finds them by id, and every use goes through a safe
     * call, so a view missing from the layout just skips its step.
     */
    var deleteDataLink: TextView? = null
    var privacyPolicyLink: TextView? = null
    var linksContainer: LinearLayout? = null
    var accessDataLink: TextView? = null
    var consentButton: Button? = null
    var consentCheckBox: CheckBox? = null

    var bottomContainer: CardView? = null
    var contentText: TextView? = null
    var scrollView: NestedScrollView? = null

    /**
     * Assigned in onCreate, which runs before onViewCreated and onCancel read it.
     */
    lateinit var ccpaViewModel: CcpaViewModel

    /**
     * A null view returns with no change; otherwise the view gets its text, is shown or hidden by
     * the flag, and receives a click listener that carries the link and byte code 1.
     */
    fun setupLink(textView: TextView?, link: String, value: String, isLinkEnabled: Boolean) {
        textView ?: return

        textView.text = value
        textView.setVisible(isLinkEnabled)
        textView.setOnClickListener(ClickActionListener(this, link, 1.toByte()))
    }

    /**
     * The callback is notified only if getCMPCallback returns one, but the host activity is
     * finished in either case.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val displayInfo = DisplayInfo(
            DisplayStatus.DISMISSED,
            "User dismissed US regulations screen", Regulations.USP, CmpUtils.isDebug
        )
        ccpaViewModel.getCMPCallback()?.onCMPUIStatusChanged(displayInfo)

        activity?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity ?: return
        // Scoping the provider to this fragment's viewModelStore keeps the same view model across
        // configuration changes of this fragment.
        ccpaViewModel = ViewModelProvider(viewModelStore, ViewModelFactory(8.toByte()))
            .get(CcpaViewModel::class.java)
    }

    /**
     * Inflated with attachToRoot false because the fragment framework attaches the returned view
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_ccpa_privacy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val isDebugMode = CmpUtils.isDebug

        linksContainer = view.findViewById(R.id.container_ccpa_links)
        privacyPolicyLink = view.findViewById(R.id.tv_privacy_policy_link)
        deleteDataLink = view.findViewById(R.id.tv_delete_data_link)
        consentCheckBox = view.findViewById(R.id.chx_ccpa_consent)
        consentButton = view.findViewById(R.id.btn_ccpa_consent)
        bottomContainer = view.findViewById(R.id.bottom_container)
        contentText = view.findViewById(R.id.tv_ccpa_content)
        accessDataLink = view.findViewById(R.id.tv_access_data_link)
        scrollView = view.findViewById(R.id.sv_container)
        val gbcFragmentContainer = view.findViewById<FrameLayout>(R.id.gbc_fragment_container)

        // In debug mode the child fragment is added and a preference flag is set; otherwise the
        // container is set to GONE so it takes no layout space.
        if (isDebugMode) {
            childFragmentManager.commit {
                add(R.id.gbc_fragment_container, ConfirmFragment(), "d6")
                // Disallowing the back stack means pressing back does not pop the child on its
                // own.
                disallowAddToBackStack()
            }

            ccpaViewModel.prefs.putBoolean(92, true)
        } else {
            gbcFragmentContainer?.visibility = View.GONE
        }

        // Only an empty title falls back to the string resource; whitespace counts as a title.
        toolbarTitle?.text = if (ccpaViewModel.header.title.isEmpty())
            getString(R.string.ccpa_privacy_title) else ccpaViewModel.header.title

        if (ccpaViewModel.contentMessage().isNotEmpty()) {
            contentText?.text = fromHtml(ccpaViewModel.contentMessage())
        } else {
            contentText?.setText(R.string.ccpa_content_message)
        }
        // Appending an empty string in non-debug mode leaves the text unchanged, so the footer
        // only follows the body in debug mode.
        contentText?.append(if (isDebugMode) ccpaViewModel.gbcResources.texts.contentFooter else "")
        // LinkMovementMethod makes links inside the body clickable; the accent colour set next may
        // be replaced by the theme's linkColor below.
        contentText?.movementMethod = LinkMovementMethod.getInstance()
        context?.let { contentText?.setLinkTextColor(it.getColor(R.color.colorBlueAccent)) }

        // The links stay visible unless the regulation explicitly hides them
        linksContainer?.setVisible(isLinkEnabled = ccpaViewModel.consentInfo.regulation?.isHidden != true)
        // Each link is shown only when both its message and URL are non-empty; for example, a
        // message "Delete my data" with a null regulation gives URL "" and the link stays hidden.
        setupLink(deleteDataLink,
            ccpaViewModel.consentInfo.regulation?.deleteDataUrl ?: "",
            ccpaViewModel.deleteDataMessage(),
            isLinkEnabled = ccpaViewModel.deleteDataMessage().isNotEmpty()
                    && (ccpaViewModel.consentInfo.regulation?.deleteDataUrl ?: "").isNotEmpty())
        setupLink(accessDataLink,
            ccpaViewModel.consentInfo.regulation?.accessDataUrl ?: "",
            ccpaViewModel.accessDataMessage(),
            isLinkEnabled = ccpaViewModel.accessDataMessage().isNotEmpty()
                    && (ccpaViewModel.consentInfo.regulation?.accessDataUrl ?: "").isNotEmpty())
        setupLink(privacyPolicyLink,
            ccpaViewModel.consentInfo.regulation?.privacyPolicyUrl ?: "",
            ccpaViewModel.privacyPolicyMessage(),
            isLinkEnabled = ccpaViewModel.privacyPolicyMessage().isNotEmpty()
                    && (ccpaViewModel.consentInfo.regulation?.privacyPolicyUrl ?: "").isNotEmpty())

        toolbarIcon?.run {
            // This uses the same listener class as the consent button but passes byte code 0
            // instead of 1.
            setOnClickListener(ConsentClickListener(this@CcpaPrivacyDialog, isDebugMode, 0.toByte()))
            contentDescription = ccpaViewModel.header.contentDescription
        }

        // The box is checked only when the stored string equals "Y"; any other value leaves it
        // unchecked.
        consentCheckBox?.isChecked =
            ccpaViewModel.prefs.getString(2, 3) == "Y"
        consentButton?.setOnClickListener(
            ConsentClickListener(
                this,
                isDebugMode,
                1.toByte()
            )
        )

        // The theme and each of its colours may be null, and a colour is applied only when
        // present, overriding the defaults set earlier.
        theme?.run {
            backgroundColor?.let {
                view.setBackgroundColor(it)
                bottomContainer?.setCardBackgroundColor(it)
            }

            borderColor?.let {
                // This draws a 4 px stroke with a 2 px corner radius around the scroll view.
                scrollView?.background = GradientDrawable().apply {
                    cornerRadius = 2f
                    setStroke(4, it)
                }
            }

            textColor?.let {
                contentText?.setTextColor(it)
                consentCheckBox?.setTextColor(it)
                consentCheckBox?.buttonTintList = ColorStateList.valueOf(it)
            }

            linkColor?.let {
                contentText?.setLinkTextColor(it)
                accessDataLink?.setTextColor(it)
                deleteDataLink?.setTextColor(it)
                privacyPolicyLink?.setTextColor(it)
            }

            buttonBackground?.let { consentButton?.setBackgroundColor(it) }
            buttonTextColor?.let { consentButton?.setTextColor(it) }
        }

        applyFont(bodyFont, consentButton)
        applyFont(poweredByFont, accessDataLink, deleteDataLink, privacyPolicyLink,
            consentCheckBox, contentText)

        // Persist the current opt-out state: 2 stands for "Y", 1 for anything else
        ccpaViewModel.run {
            // This runs on every view creation, so the stored values are rewritten even when the
            // user has not interacted.
            val isOptOutSellValue = prefs.getString(2, 3) == "Y"
            prefs.savePrivacyValues(
                2,
                if (isOptOutSellValue) 2 else 1,
                if (consentInfo.settings?.value == "Y") 2 else 1
            )

            prefs.putBoolean(77, true)
        }
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
