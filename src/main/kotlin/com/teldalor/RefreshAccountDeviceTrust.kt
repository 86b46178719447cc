/*
 * Asks the device trust runtime for a conditional refresh, passing false as its only argument.
 */
package com.teldalor

import com.teldalor.pro.di.AccountDeviceTrustRuntime

internal suspend fun refreshAccountDeviceTrust(accountDeviceTrustRuntime: AccountDeviceTrustRuntime) {
    accountDeviceTrustRuntime.refreshIfNeeded(false)
}
