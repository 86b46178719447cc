/*
 * Singleton () -> Unit callback that calls exitApp when invoked.
 */
package com.teldalor.ui.components.drawer

import com.teldalor.crash.exitApp

internal object ExitAppAction : () -> Unit {
    override fun invoke() {
        exitApp()
    }
}
