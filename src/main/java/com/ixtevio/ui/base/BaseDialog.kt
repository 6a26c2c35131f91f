package com.ixtevio.ui.base

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.security.InvalidParameterException

/**
 * Base for dialogs shown under a tag taken from their own class name, with at most one argument
 * stored under [PARAM_0].
 */
abstract class BaseDialog : DialogFragment() {

    /**
     * Shows the Dialog.
     * The Dialog will get a TAG that is the simple name of the concrete dialog class (ChildBaseDialog).
     * @param value The value to be passed to the Dialog. Must be a String, an Int or a Parcelable;
     * it is stored in the arguments under [PARAM_0].
     * @param manager The fragment manager to add the dialog to.
     */
    fun show(value: Any, manager: FragmentManager) {
        //Get a data bundle for the argument
        val bundle = Bundle()

        // Only String, Parcelable and Int are accepted; any other type, such as Long or Boolean,
        // throws before the dialog is shown.
        when (value) {
            is String -> bundle.putString(PARAM_0, value)
            is Parcelable -> bundle.putParcelable(PARAM_0, value)
            is Int -> bundle.putInt(PARAM_0, value)
            else -> throw InvalidParameterException("Value must be String, Integer, or Parcelable")
        }

        // This replaces the whole arguments bundle, so any arguments set earlier are dropped.
        this.arguments = bundle
        // Two instances of the same class get the same tag.
        super.show(manager, this.javaClass.simpleName)
    }

    /**
     * Shows the Dialog.
     * The Dialog will get a TAG that is the simple name of the concrete dialog class (ChildBaseDialog).
     * @param manager The fragment manager to add the dialog to.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, this.javaClass.simpleName)
    }

    /**
     * The id of the parameter to be used to store data.
     */
    companion object {
        const val PARAM_0 = "PARAM_0.BaseDialog"
    }
}
