/*
 * Inflates the arc menu layout and gives its view model the code that animates the menu open and
 * closed. The show hook animates every arc item together over 400 ms with an overshoot. The hide
 * hook runs a 400 ms anticipate animation set and calls hide() on the view model when that set
 * ends. The view model owns the menu's visibility, and the fragment supplies only the animations.
 */
package com.ixtevio.ui.main.arc_menu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentArcMenuBinding
import com.ixtevio.utils.createShowItemAnimator
import com.ogaclejapan.arclayout.ArcLayout

import org.koin.android.viewmodel.ext.android.viewModel

class ArcMenuFragment : Fragment() {
    /**
     * Assigned in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentArcMenuBinding
    /**
     * Resolved lazily through Koin on first access.
     */
    internal val viewModel by viewModel<ArcMenuViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_arc_menu, container, false)
        val view: View = binding.root
        // The lambda captures this view and runs each time the view model's show() is called.
        viewModel.animateShow = {
            val animList = mutableListOf<Animator>()
            val arcLayout = view.findViewById<ArcLayout>(R.id.arc_layout)
            for (i in 0 until arcLayout.childCount) {
                // requireView() throws if the fragment has no view when the animation runs, and
                // each arc child gets its own animator built from the fab and that child.
                animList.add(createShowItemAnimator(requireView().findViewById<ImageButton>(R.id.fab), view.findViewById<ArcLayout>(R.id.arc_layout).getChildAt(i)))
            }
            val animatorSet = AnimatorSet()
            animatorSet.duration = 400
            animatorSet.interpolator = OvershootInterpolator()
            animatorSet.playTogether(animList)
            animatorSet.start()
        }
        // Visibility becomes GONE only from the end listener, so the view model stays VISIBLE
        // until this set finishes.
        viewModel.animateHide = {
            val reverseList = mutableListOf<Animator>()
            val animatorSet = AnimatorSet()
            animatorSet.duration = 400
            animatorSet.interpolator = AnticipateInterpolator()
            animatorSet.playTogether(reverseList)
            animatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    viewModel.hide()
                }
            })
            animatorSet.start()
        }
        binding.vm = viewModel
        return view
    }
}
