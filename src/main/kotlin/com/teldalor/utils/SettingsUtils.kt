package com.teldalor.utils

import com.russhwolf.settings.Settings
import org.koin.mp.KoinPlatform

/**
 * Plain reads and writes of the app's one settings store, the [Settings] that Koin holds.
 */
object SettingsUtils {
    private const val WELCOME_AGREEMENT_ACCEPTED = "settings.app.welcomeAgreementAccepted"

    private val settings: Settings get() = KoinPlatform.getKoin().get()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = settings.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = settings.putBoolean(key, value)

    fun isWelcomeAgreementAccepted(): Boolean = getBoolean(WELCOME_AGREEMENT_ACCEPTED, false)

    fun setWelcomeAgreementAccepted(accepted: Boolean) = putBoolean(WELCOME_AGREEMENT_ACCEPTED, accepted)
}
