package com.ixtevio.ui.base

import androidx.lifecycle.ViewModel

import rx.subscriptions.CompositeSubscription

/**
 * The base view model that includes the [CompositeSubscription] to manage subscriptions.
 */
abstract class BaseViewModel: ViewModel() {
    val subscription = CompositeSubscription()

    override fun onCleared() {
        super.onCleared()
        // clear() unsubscribes everything but leaves the container usable, unlike unsubscribe().
        subscription.clear()
    }
}
