/*
 * Immutable holder for a single Int, with data-class equality.
 */
package com.ixtevio.utils

data class IntWrapper(val number: Int)
