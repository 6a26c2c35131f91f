/*
 * Declares an empty singleton object with no members or state.
 */
package com.ixtevio.data.local

object StatesContainer
