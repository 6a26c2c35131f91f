package com.ixtevio.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import io.reactivex.subjects.BehaviorSubject

object RxSearch {
    /**
     * @param searchView EditText you want to monitor to accept user search inputs
     * @return BehaviorSubject an observable Subject which can be used by observers to get the desired query string
     */
    fun fromSearchView(searchView: EditText): BehaviorSubject<String> {
        // A BehaviorSubject replays the latest text to late subscribers, but it emits nothing
        // before the first edit.
        val subject = BehaviorSubject.create<String>()
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Fires after every change, including text set from code. Nothing is debounced or
                // de-duplicated here.
                subject.onNext(s.toString())
            }
        })
        return subject
    }
}
