package com.teldalor.service.sync

import androidx.compose.runtime.snapshotFlow
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.requiresSyncPreview
import com.teldalor.utils.currentSyncTimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.NetworkInterface
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Runs the sync tasks while the app runs: Interval, Daily and Weekly schedules (a time missed
 * while the app was closed runs once at the next check), and the device-connect and
 * network-available triggers.
 */
class SyncScheduler(private val syncState: SyncState, private val deviceState: DeviceState) {
    /** Starts the checks in [scope]; they end with it. */
    fun start(scope: CoroutineScope) {
        scope.launch {
            var online = networkAvailable()
            while (isActive) {
                tick(System.currentTimeMillis())
                val now = networkAvailable()
                if (now && !online) trigger(SyncState.TRIGGER_NETWORK) { it.triggerOnNetworkAvailable }
                online = now
                delay(CHECK_MILLIS)
            }
        }
        scope.launch {
            var known = deviceState.devices.map { it.id }.toSet()
            snapshotFlow { deviceState.devices.map { it.id }.toSet() }.collect { ids ->
                for (id in ids - known) {
                    trigger(SyncState.TRIGGER_DEVICE) { task ->
                        task.triggerOnDeviceConnect && (task.sourceType == SyncEndpointType.Device && task.sourceRef == id ||
                            task.targetType == SyncEndpointType.Device && task.targetRef == id)
                    }
                }
                known = ids
            }
        }
    }

    /** Starts every due scheduled task of this device. */
    fun tick(now: Long) {
        for (task in runnable()) {
            if (task.scheduleType == SyncScheduleType.Manual) continue
            val last = syncState.recordsFor(task.id).firstOrNull()?.startedAt ?: task.createdAt
            val next = nextRunAt(task, last, currentSyncTimeZone()) ?: continue
            if (next <= now) syncState.startRun(task.id, SyncState.TRIGGER_SCHEDULE)
        }
    }

    private fun trigger(trigger: String, wanted: (SyncTask) -> Boolean) {
        runnable().filter(wanted).forEach { syncState.startRun(it.id, trigger) }
    }

    /** Enabled tasks of this device that need no preview first and are not running. */
    private fun runnable(): List<SyncTask> = syncState.tasks.toList().filter {
        it.enabled && syncState.isTaskOwnedByCurrentDevice(it) && !syncState.isRunning(it.id) && !requiresSyncPreview(syncState, it)
    }

    companion object {
        private const val CHECK_MILLIS = 30_000L

        /**
         * When [task] runs next after a run started at [last]: [SyncTask.intervalMinutes] later,
         * or the next [SyncTask.scheduleTimeMinutes] of the day (on a weekday of
         * [SyncTask.scheduleWeekdays], Monday bit 0); null for Manual.
         */
        fun nextRunAt(task: SyncTask, last: Long, zone: ZoneId): Long? {
            val time = LocalTime.of(task.scheduleTimeMinutes / 60 % 24, task.scheduleTimeMinutes % 60)
            val lastDate = Instant.ofEpochMilli(last).atZone(zone).toLocalDate()
            return when (task.scheduleType) {
                SyncScheduleType.Manual -> null
                SyncScheduleType.Interval -> last + task.intervalMinutes.coerceAtLeast(1) * 60_000
                SyncScheduleType.Daily, SyncScheduleType.Weekly -> (0L..7L).asSequence()
                    .map { lastDate.plusDays(it) }
                    .filter { task.scheduleType == SyncScheduleType.Daily || task.scheduleWeekdays shr (it.dayOfWeek.value - 1) and 1 == 1 }
                    .map { it.atTime(time).atZone(zone).toInstant().toEpochMilli() }
                    .firstOrNull { it > last }
            }
        }

        private fun networkAvailable(): Boolean = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().any { it.isUp && !it.isLoopback }
        }.getOrDefault(false)
    }
}
