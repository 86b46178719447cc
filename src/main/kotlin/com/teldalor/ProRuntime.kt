/*
 * Holds the signed-in account session in one process-wide variable, restored from a token kept in
 * settings. The other functions read that variable: the settings pull skips all work without a
 * session. runProRuntime ties three background jobs to the caller's lifetime and stops the
 * runtimes once the caller is cancelled.
 */
package com.teldalor

import com.russhwolf.settings.Settings
import com.teldalor.pro.server.AccountServer
import com.teldalor.pro.server.AccountSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import kotlin.coroutines.coroutineContext

/**
 * The settings key under which the account token is stored.
 */
private const val PRO_TOKEN_KEY = "settings.pro.token"

/**
 * Volatile, so a session set on one thread is seen by the background jobs running on other
 * threads.
 */
@Volatile
internal var proSession: AccountSession? = null

/**
 * Restores the account session from the stored token; without a session the pro layer stays idle.
 */
fun initializeProAuthSession(settings: Settings) {
    proSession = AccountServer.session(settings.getStringOrNull(PRO_TOKEN_KEY))
}

fun isProAuthenticated(): Boolean = proSession != null

internal suspend fun pullProDeviceSettingsIfLoggedIn(settings: Settings) {
    val session = proSession ?: return
    // Every key the account returns overwrites the local value under the same key.
    AccountServer.deviceSettings(session).forEach { (key, value) -> settings.putString(key, value) }
}

fun loadProRuntimeDependencies(koin: Koin): ProRuntimeDependencies = ProRuntimeDependencies(
    accountDeviceTrustRuntime = koin.get(),
    userNotificationRuntime = koin.get(),
    announcementRuntime = koin.get(),
    appUpdateRuntime = koin.get(),
)

/**
 * Runs the pro background work until the caller is cancelled, then stops the runtimes.
 */
suspend fun runProRuntime(dependencies: ProRuntimeDependencies, settings: Settings) {
    // A child of the caller's Job: cancelling the caller cancels all three launches. As a
    // supervisor, it keeps one failing job from cancelling its siblings.
    val runtimeJob = SupervisorJob(coroutineContext[kotlinx.coroutines.Job])
    val scope = CoroutineScope(coroutineContext + runtimeJob)
    scope.launch { refreshAccountDeviceTrust(dependencies.accountDeviceTrustRuntime) }
    scope.launch { refreshAnnouncements(dependencies.announcementRuntime) }
    scope.launch { pullProDeviceSettings(settings) }
    try {
        awaitCancellation()
    } finally {
        // The coroutine is already cancelled at this point, so without NonCancellable any
        // suspension inside stopProRuntime would throw at once.
        withContext(NonCancellable) { stopProRuntime(runtimeJob, dependencies) }
    }
}
