/*
 * Shuts down the pro runtime in order: it unregisters change sync, cancels and awaits the job's
 * children, cancels the update and announcement runtimes, then stops notifications and device
 * trust.
 */
package com.teldalor

import com.teldalor.pro.presentation.screen.sync.unregisterProChangeSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal suspend fun stopProRuntime(runtimeJob: Job, dependencies: ProRuntimeDependencies) {
    unregisterProChangeSync()
    // Children are copied to a list so joinAll waits on the same jobs that were cancelled;
    // runtimeJob itself is not cancelled here.
    runtimeJob.children.toList().also { jobs ->
        jobs.forEach { it.cancel() }
    }.joinAll()
    dependencies.appUpdateRuntime.cancel()
    dependencies.announcementRuntime.cancel()
    // The finally block stops device trust even when stopping notifications throws.
    try {
        dependencies.userNotificationRuntime.stop()
    } finally {
        dependencies.accountDeviceTrustRuntime.stop()
    }
}
