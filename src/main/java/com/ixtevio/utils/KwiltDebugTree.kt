package com.ixtevio.utils

import timber.log.Timber

/**
 * Extends Timber.DebugTree to prefix every log tag with "KWILT-".
 */
class KwiltDebugTree : Timber.DebugTree() {

    /**
     * Tags become "KWILT-" plus the tag Timber derives from the calling class, for example
     * "KWILT-MainActivity".
     */
    override fun createStackElementTag(element: StackTraceElement) = "KWILT-" + super.createStackElementTag(element)!!
}
