/*
 * Shows three lists of consent switches, for purposes, sensitive purposes and child-sensitive
 * purposes, and writes switch changes back into the view model's mspaPresentation. onCreate
 * obtains the ConsentViewModel. onViewCreated then finds the views, builds each list's items and
 * shows a section only when it has items, applies theme colours and fonts, and starts a refresh on
 * the IO dispatcher. Each adapter gets this fragment as its ConsentListener, so toggles arrive in
 * onItemStateChanged, which finds the matching purpose group or item by id and copies the switch
 * state into it.
 */
package unnamed

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.inmobi.cmp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MspaOptionsFragment : PrivacyHeaderFragment(), ConsentListener {
    /**
     * Assigned in onCreate only when an activity is attached; onViewCreated and onItemStateChanged
     * read it, so they depend on that assignment having run first.
     */
    private lateinit var viewModel: ConsentViewModel

    /**
     * These view references stay null until onViewCreated finds them, which is why every use goes
     * through a safe call.
     */
    private var purposesList: RecyclerView? = null
    private var purposesLabel: TextView? = null
    private var purposesDivider: View? = null

    private var sensitivePurposesList: RecyclerView? = null
    private var sensitivePurposesLabel: TextView? = null
    private var sensitivePurposesDivider: View? = null

    private var childSensitivePurposesList: RecyclerView? = null
    private var childSensitivePurposesLabel: TextView? = null
    private var childSensitivePurposesDivider: View? = null

    private var fragmentContainer: FrameLayout? = null
    private var saveAndExitButton: Button? = null

    private var container: ConstraintLayout? = null

    /**
     * Passes this fragment as the ConsentListener so toggles come back here; the theme colours are
     * null when no theme is set.
     */
    private fun createAdapter(items: ArrayList<SwitchItemData>): SwitchAdapter {
        return SwitchAdapter(
            items, this, null, theme?.textColor, theme?.activeColor,
            theme?.inactiveColor, theme?.accentColor, titleFont, poweredByFont
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an activity this returns before viewModel is assigned.
        activity ?: return
        viewModel = ViewModelProvider(
            viewModelStore,
            ViewModelFactory(13.toByte())
        )[ConsentViewModel::class.java]
        // The returned list is not kept here; onViewCreated calls buildSwitchItems again with the
        // same ids to fill the adapter.
        viewModel.buildSwitchItems(ViewUtils.purposeIds) // Filling purposes items
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.dialog_mspa_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbarTitle?.text = getString(R.string.ccpa_privacy_title)
        purposesLabel = view.findViewById(R.id.tv_purposes_label1)
        purposesList = view.findViewById(R.id.rv_purposes_list)

        sensitivePurposesLabel = view.findViewById(R.id.tv_sensitive_purposes)
        childSensitivePurposesLabel = view.findViewById(R.id.tv_child_sensitive_purposes)
        saveAndExitButton = view.findViewById(R.id.btn_save_and_exit)

        sensitivePurposesList = view.findViewById(R.id.rv_sensitive_purposes_list)
        childSensitivePurposesList = view.findViewById(R.id.rv_child_sensitive_purposes_list)

        fragmentContainer = view.findViewById(R.id.gbc_fragment_container)

        container = view.findViewById(R.id.mspa_options_container)

        purposesDivider = view.findViewById(R.id.purposes_divider)
        sensitivePurposesDivider = view.findViewById(R.id.sensitive_purposes_divider)
        childSensitivePurposesDivider = view.findViewById(R.id.child_sensitive_purposes_divider)

        toolbarIcon?.setOnClickListener(ActionClickListener(this, 0.toByte()))

        // Label, list and divider are shown or hidden together, so an empty section leaves no
        // header or divider behind.
        viewModel.buildSwitchItems(ViewUtils.purposeIds).let {
            if (it.isNotEmpty()) {
                purposesList?.adapter = createAdapter(it)
                purposesLabel?.visibility = View.VISIBLE
                purposesList?.visibility = View.VISIBLE
                purposesDivider?.visibility = View.VISIBLE
            } else {
                purposesLabel?.visibility = View.GONE
                purposesList?.visibility = View.GONE
                purposesDivider?.visibility = View.GONE
            }
        }

        // filling sensitive_purposes items
        val sensItems = ArrayList<SwitchItemData>()
        // Keeps only the groups whose id is in sensitivePurposeIds and flattens their items into
        // one list; a null purposeGroups gives an empty list, so the section is hidden.
        for (group in viewModel.mspaPresentation.purposeGroups?.filter { purposeGroup ->
            ViewUtils.sensitivePurposeIds.contains(
                purposeGroup.id
            )
        } ?: listOf<PurposeGroupItemData>()) {
            // A group with null items is skipped; for example, matching groups with 3 and 2 items
            // give 5 switches.
            for (item in group.items ?: continue) {
                // Each switch copies the item's id and selected flag, and a null name becomes an
                // empty string.
                sensItems.add(
                    SwitchItemData(
                        SwitchValue(
                            item.id,
                            item.name ?: ""
                        ),
                        item.selected,
                        itemType = 12,
                        isTagEnabled = true
                    )
                )
            }
        }
        if (sensItems.isNotEmpty()) {
            sensitivePurposesList?.adapter = createAdapter(sensItems)
            sensitivePurposesLabel?.visibility = View.VISIBLE
            sensitivePurposesList?.visibility = View.VISIBLE
            sensitivePurposesDivider?.visibility = View.VISIBLE
        } else {
            sensitivePurposesLabel?.visibility = View.GONE
            sensitivePurposesList?.visibility = View.GONE
            sensitivePurposesDivider?.visibility = View.GONE
        }

        // Child-sensitive switches come straight from buildSwitchItems rather than being flattened
        // here like the sensitive ones.
        viewModel.buildSwitchItems(ViewUtils.childSensitivePurposeIds).let {
            if (it.isNotEmpty()) {
                childSensitivePurposesList?.adapter = createAdapter(it)
                childSensitivePurposesLabel?.visibility = View.VISIBLE
                childSensitivePurposesList?.visibility = View.VISIBLE
                childSensitivePurposesDivider?.visibility = View.VISIBLE
            } else {
                childSensitivePurposesLabel?.visibility = View.GONE
                childSensitivePurposesList?.visibility = View.GONE
                childSensitivePurposesDivider?.visibility = View.GONE
            }
        }
        // Debug fragment
        if (BuildConfig.DEBUG) {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()

            // The debug fragment goes into gbc_fragment_container under the tag "d6", and that
            // container is made visible only in this branch.
            val bottomSheetFragment = DebugFragment()
            ft.add(R.id.gbc_fragment_container, bottomSheetFragment, "d6")
            // disallowAddToBackStack keeps the back button from removing the debug fragment.
            ft.disallowAddToBackStack()
            // commit is asynchronous, so the debug fragment is attached after this method returns.
            ft.commit()
            fragmentContainer?.visibility = View.VISIBLE

            if (BuildConfig.DEBUG) {
                (CmpGlobals.prefsEditor.value as PrefsEditor).putBoolean(
                    92,
                    true
                )
            }
        } else {
            // Release builds hide the debug container.
            fragmentContainer?.visibility = View.GONE
        }
        // end Debug fragment

        saveAndExitButton?.setOnClickListener(ActionClickListener(this, 1.toByte()))
        // set theme
        theme?.let { uiTheme ->
            uiTheme.backgroundColor?.let { color ->
                container?.setBackgroundColor(color.toInt())
            }

            // Each theme colour is converted with toInt before being handed to the Android colour
            // setters; a null colour leaves that view's colour unchanged.
            uiTheme.textColor?.let { color ->
                purposesLabel?.setTextColor(color.toInt())
                sensitivePurposesLabel?.setTextColor(color.toInt())
                childSensitivePurposesLabel?.setTextColor(color.toInt())
            }

            // Apply text colour
            uiTheme.buttonTextColor?.let { color ->
                saveAndExitButton?.setTextColor(color.toInt())
            }

            // Apply background colour
            uiTheme.buttonBackgroundColor?.let { color ->
                saveAndExitButton?.backgroundTintList = ColorStateList.valueOf(color.toInt())
            }
        }
        // Apply fonts
        ViewUtils.applyFont(
            titleFont,
            purposesLabel,
            sensitivePurposesLabel,
            childSensitivePurposesLabel
        )
        ViewUtils.applyFont(bodyFont, saveAndExitButton)
        // The coroutine runs in viewModelScope, so it is cancelled when the view model is cleared,
        // not when this view goes away.
        val currentViewModel = viewModel
        currentViewModel.viewModelScope.launch(Dispatchers.IO) {
            currentViewModel.refresh()
        }
        return
    }

    override fun onItemSelected(item: SwitchItemData) {
        // Selecting a row needs no handling here; only state changes are acted on.
        return
    }

    override fun onItemStateChanged(item: SwitchItemData) {
        // The switch's id is the key used to find the purpose group or item to update.
        val id = item.value.id
        viewModel.mspaPresentation.let { mspa ->
            if (ConsentCodeMapper.ordinal(item.itemType) == 10) {
                // When the mapped type is 10, the top-level group with this id takes the new
                // state, which may be null.
                mspa.purposeGroups?.firstOrNull { it.id == id }?.let {
                    it.selected = item.selectedState
                }
            } else if (ConsentCodeMapper.ordinal(item.itemType) == 11) {
                // When the mapped type is 11, only items in the group whose id is the first
                // sensitive purpose id are searched; first() throws if sensitivePurposeIds is
                // empty. An id that matches nothing changes nothing.
                mspa.purposeGroups?.firstOrNull { it.id == ViewUtils.sensitivePurposeIds.first() }
                    ?.items?.firstOrNull { it.id == id }
                    ?.let {
                        it.selected = item.selectedState
                    }
            }
        }
    }
}
