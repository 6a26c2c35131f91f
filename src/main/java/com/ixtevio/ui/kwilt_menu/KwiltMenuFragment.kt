/*
 * Shows the menu layout through data binding against a view model shared with the activity. It
 * points the view model's dismiss and transition callbacks at this fragment's activity. The view
 * model listens for remote updates only while the fragment is resumed: it subscribes in onResume
 * and unsubscribes in onPause.
 */
package com.ixtevio.ui.kwilt_menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentKwiltMenuBinding

import org.koin.android.viewmodel.ext.android.sharedViewModel

@Deprecated("This menu has been re-implemented")
class KwiltMenuFragment : Fragment() {
    private lateinit var binding: FragmentKwiltMenuBinding

    private val viewModel: KwiltMenuViewModel by sharedViewModel()

    override fun onResume() {
        super.onResume()
        viewModel.subscribe()
    }

    override fun onPause() {
        super.onPause()
        viewModel.unsubscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_kwilt_menu, container, false)
        // Dismissing removes this fragment in a new transaction, and the null-safe calls make it a
        // no-op once the fragment is detached. Because the view model is shared, these lambdas
        // stay set until another view replaces them.
        viewModel.dismiss = { activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit() }
        viewModel.makeTransition = { activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right) }
        binding.vm = viewModel
        binding.lifecycleOwner = this

        return binding.root
    }
}
