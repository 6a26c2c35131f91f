/*
 * A single shared function object that tests whether a string has zero length.
 */
package com.ixtevio.ui.setup_new_device

internal object IsEmptyStringPredicate : Function1<String, Boolean> {

    override fun invoke(it: String): Boolean {
        return it.isEmpty()
    }
}
