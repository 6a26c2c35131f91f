package com.ixtevio.ui.base

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.ViewModel

/**
 * A base view model that provides [showLoading].
 */
abstract class BaseLoadingViewModel : ViewModel() {

    /**
     * Controls when to show the loading screen (if available).
     * Set the value to true to show, set to false to hide. It is auto synced to the view.
     */
    val showLoading = ObservableBoolean(false)
}
