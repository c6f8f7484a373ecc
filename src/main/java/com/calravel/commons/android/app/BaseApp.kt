/*
 * Every app object stores itself at construction in a static holder that only this class can set.
 */
package com.calravel.commons.android.app

import android.app.Application

open class BaseApp : Application() {

    init {
        instance = this
    }

    companion object {
        @JvmStatic
        var instance: BaseApp? = null
            private set
    }
}
