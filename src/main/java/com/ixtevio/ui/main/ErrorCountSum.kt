/*
 * Reducer that adds two Int counts, e.g. call(2, 3) returns 5.
 */
package com.ixtevio.ui.main

import rx.functions.Func2

internal object ErrorCountSum : Func2<Int, Int, Int> {
    override fun call(integer: Int, integer2: Int): Int {
        return integer + integer2
    }
}
