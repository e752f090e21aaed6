/*
 * Shows the partner disclosures passed in the fragment arguments in a RecyclerView and fills the
 * toolbar from a view model scoped to the host activity. onCreate reads the arguments and obtains
 * the view model, and onViewCreated needs both of them.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.inmobi.cmp.R

class PartnerDisclosuresFragment : PrivacyHeaderFragment() {

    lateinit var viewModel: ViewModelWrapper
    lateinit var args: PartnersDisclosureArgs
    
    companion object {
        const val DEFAULT_MODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the "partner_disclosure_args" entry, both lists default to empty, so the list
        // shows no rows.
        args = arguments?.getParcelableCompat("partner_disclosure_args", PartnersDisclosureArgs::class.java)
            ?: PartnersDisclosureArgs(ArrayList(), ArrayList())
        
        // viewModel is assigned only while an activity is attached, and onViewCreated reads it
        // unconditionally.
        activity?.let {
            val factory = ViewModelFactory(7.toByte())
            val provider = ViewModelProvider(it.viewModelStore, factory, CreationExtras.Empty)
            viewModel = provider[ViewModelWrapper::class.java]
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_partners_disclosures, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // If the layout has no rv_disclosures view, no adapter is set.
        view.findViewById<RecyclerView>(R.id.rv_disclosures)?.let { recyclerView ->
            recyclerView.adapter = DisclosureListAdapter(args.disclosures, args.sdksInfo)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }

        toolbarTitle?.text = viewModel.labels.initScreenTitle
        
        toolbarIcon?.let {
            it.setOnClickListener(ClickDispatcher(this, 11.toByte()))
            it.contentDescription = viewModel.labels.agreeButton
        }
        
        // A null theme or colour keeps the layout's own background, and the stored colour is
        // converted with toInt before being applied.
        theme?.backgroundColor?.let {
            view.setBackgroundColor(it.toInt())
        }
    }
}
