/*
 * Builds a log tag, adding the owner's identity hash when unique is true.
 */
package com.calravel.commons.android.util

object Logs {
    @JvmStatic
    fun tag(name: String, owner: Any, unique: Boolean) = if (unique) "$name@${System.identityHashCode(owner)}" else name
}
