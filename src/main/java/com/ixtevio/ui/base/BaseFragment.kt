/*
 * Base fragment that gives subclasses one shared RxJava 2 CompositeDisposable.
 */
package com.ixtevio.ui.base

import androidx.fragment.app.Fragment

import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {
    val disposable = CompositeDisposable()
}
