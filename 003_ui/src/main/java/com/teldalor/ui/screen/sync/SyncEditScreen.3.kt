package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.StabilityInferred
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncNotifyLevel
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncTask

import strings.AppStrings

@StabilityInferred(parameters = 1)
data class SyncEditScreen(
    val taskId: String? = null
) : AppScreenRoute {
    /**
     * These helpers hold no state of their own; each read or write acts only on the MutableState
     * passed in, so the caller owns every field's state.
     */
    private companion object {
        fun readNotifyLevel(
            notifyLevel: MutableState<SyncNotifyLevel>,
        ): SyncNotifyLevel = notifyLevel.value

        fun writeNotifyLevel(
            notifyLevel: MutableState<SyncNotifyLevel>,
            level: SyncNotifyLevel,
        ) {
            // Assigning value is what lets Compose readers of this state see the change; each
            // write replaces the previous level outright.
            notifyLevel.value = level
        }

        fun readTriggerOnDeviceConnect(
            triggerOnDeviceConnect: MutableState<Boolean>,
        ): Boolean = triggerOnDeviceConnect.value

        fun writeTriggerOnDeviceConnect(
            triggerOnDeviceConnect: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            triggerOnDeviceConnect.value = enabled
        }

        fun readTriggerOnNetworkAvailable(
            triggerOnNetworkAvailable: MutableState<Boolean>,
        ): Boolean = triggerOnNetworkAvailable.value

        fun writeTriggerOnNetworkAvailable(
            triggerOnNetworkAvailable: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            triggerOnNetworkAvailable.value = enabled
        }

        fun readRequireWifi(
            requireWifi: MutableState<Boolean>,
        ): Boolean = requireWifi.value

        fun writeRequireWifi(
            requireWifi: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            requireWifi.value = enabled
        }

        fun readRequireCharging(
            requireCharging: MutableState<Boolean>,
        ): Boolean = requireCharging.value

        fun writeRequireCharging(
            requireCharging: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            requireCharging.value = enabled
        }

        fun readShowDisableRecycle(
            showDisableRecycle: MutableState<Boolean>,
        ): Boolean = showDisableRecycle.value

        fun writeShowDisableRecycle(
            showDisableRecycle: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            showDisableRecycle.value = enabled
        }

        fun readPendingDefinitionTask(
            pendingDefinitionTask: MutableState<SyncTask?>,
        ): SyncTask? = pendingDefinitionTask.value

        fun writePendingDefinitionTask(
            pendingDefinitionTask: MutableState<SyncTask?>,
            task: SyncTask?,
        ) {
            // Passing null clears the pending task.
            pendingDefinitionTask.value = task
        }

        fun readScheduleType(
            scheduleType: MutableState<SyncScheduleType>,
        ): SyncScheduleType = scheduleType.value

        fun writeScheduleType(
            scheduleType: MutableState<SyncScheduleType>,
            type: SyncScheduleType,
        ) {
            scheduleType.value = type
        }

        fun readScheduleTimeText(
            scheduleTimeText: MutableState<String>,
        ): String = scheduleTimeText.value

        fun writeScheduleTimeText(
            scheduleTimeText: MutableState<String>,
            text: String,
        ) {
            scheduleTimeText.value = text
        }

        fun readScheduleWeekdays(
            scheduleWeekdays: MutableState<Int>,
        ): Int = scheduleWeekdays.value

        fun writeScheduleWeekdays(
            scheduleWeekdays: MutableState<Int>,
            weekdays: Int,
        ) {
            scheduleWeekdays.value = weekdays
        }

        fun readIntervalMinutesText(
            intervalMinutesText: MutableState<String>,
        ): String = intervalMinutesText.value

        fun writeIntervalMinutesText(
            intervalMinutesText: MutableState<String>,
            text: String,
        ) {
            intervalMinutesText.value = text
        }

        fun readRetryCountText(
            retryCountText: MutableState<String>,
        ): String = retryCountText.value

        fun writeRetryCountText(
            retryCountText: MutableState<String>,
            text: String,
        ) {
            retryCountText.value = text
        }

        fun readTimeoutSecondsText(
            timeoutSecondsText: MutableState<String>,
        ): String = timeoutSecondsText.value

        fun writeTimeoutSecondsText(
            timeoutSecondsText: MutableState<String>,
            text: String,
        ) {
            timeoutSecondsText.value = text
        }

        fun readParallelismText(
            parallelismText: MutableState<String>,
        ): String = parallelismText.value

        fun writeParallelismText(
            parallelismText: MutableState<String>,
            text: String,
        ) {
            parallelismText.value = text
        }

        fun readPendingReverseTask(
            pendingReverseTask: MutableState<SyncTask?>,
        ): SyncTask? = pendingReverseTask.value

        fun writePendingReverseTask(
            pendingReverseTask: MutableState<SyncTask?>,
            task: SyncTask?,
        ) {
            pendingReverseTask.value = task
        }

        fun readReverseTasks(
            reverseTasks: MutableState<List<SyncTask>>,
        ): List<SyncTask> = reverseTasks.value

        /**
         * Readers are notified only by assigning a new list; changing a list in place after
         * storing it would not be seen through this state.
         */
        fun writeReverseTasks(
            reverseTasks: MutableState<List<SyncTask>>,
            tasks: List<SyncTask>,
        ) {
            reverseTasks.value = tasks
        }

        fun readShowSourcePathSelector(
            showSourcePathSelector: MutableState<Boolean>,
        ): Boolean = showSourcePathSelector.value

        fun writeShowSourcePathSelector(
            showSourcePathSelector: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            showSourcePathSelector.value = enabled
        }

        fun readSelectedSourcePath(
            selectedSourcePath: MutableState<String>,
        ): String = selectedSourcePath.value

        fun writeSelectedSourcePath(
            selectedSourcePath: MutableState<String>,
            text: String,
        ) {
            selectedSourcePath.value = text
        }

        fun readShowTargetPathSelector(
            showTargetPathSelector: MutableState<Boolean>,
        ): Boolean = showTargetPathSelector.value

        fun writeShowTargetPathSelector(
            showTargetPathSelector: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            showTargetPathSelector.value = enabled
        }

        fun readSelectedTargetPath(
            selectedTargetPath: MutableState<String>,
        ): String = selectedTargetPath.value

        fun writeSelectedTargetPath(
            selectedTargetPath: MutableState<String>,
            text: String,
        ) {
            selectedTargetPath.value = text
        }

        fun readPersistedDeviceNameById(
            persistedDeviceNameById: MutableState<Map<String, String>>,
        ): Map<String, String> = persistedDeviceNameById.value

        /**
         * The map is replaced whole, so add or remove an entry by passing a new map, not by
         * editing the stored one.
         */
        fun writePersistedDeviceNameById(
            persistedDeviceNameById: MutableState<Map<String, String>>,
            map: Map<String, String>,
        ) {
            persistedDeviceNameById.value = map
        }

        /**
         * The when is exhaustive, so adding a SyncEndpointType fails to compile until a label is
         * given here.
         */
        fun labelForType(type: SyncEndpointType): String = when (type) {
            SyncEndpointType.Local -> AppStrings.ui_local
            SyncEndpointType.Device -> AppStrings.ui_equipment
            SyncEndpointType.Network -> AppStrings.ui_network
        }

        /**
         * requireReadable picks which flag is tested: true keeps endpoints with canRead, false
         * keeps those with canWrite. The type must also match exactly.
         */
        fun optionsFor(
            endpoints: List<SyncEndpoint>,
            type: SyncEndpointType,
            requireReadable: Boolean
        ): List<SyncEndpoint> = endpoints.filter { endpoint ->
            endpoint.type == type &&
                if (requireReadable) endpoint.canRead else endpoint.canWrite
        }

        /**
         * Labels an endpoint that is saved but not among the current options.
         */
        fun savedEndpointLabel(
            deviceNameById: Map<String, String>,
            type: SyncEndpointType,
            ref: String
        ): String = when (type) {
            SyncEndpointType.Local -> AppStrings.ui_local
            // A blank or missing stored name falls back to the reference form, so an empty name
            // never yields an empty label.
            SyncEndpointType.Device -> deviceNameById[ref]?.takeIf { it.isNotBlank() }
                ?.let { AppStrings.ui_arg0_offline.format(it) }
                ?: AppStrings.ui_device_reference_arg0.format(ref)

            SyncEndpointType.Network -> AppStrings.ui_network_endpoint_saved_currently_unavailable
        }

        // Keeps a saved, currently unavailable endpoint selectable by putting it first.
        fun withSavedEndpoint(
            deviceNameById: Map<String, String>,
            type: SyncEndpointType,
            options: List<SyncEndpoint>,
            currentRef: String
        ): List<SyncEndpoint> {
            // Local endpoints, a blank ref, or a ref already present among the options return the
            // list unchanged, so a ref is never listed twice.
            if (type == SyncEndpointType.Local || currentRef.isBlank() || options.any { it.ref == currentRef }) {
                return options
            }
            // The saved entry gets both canRead and canWrite set to true. With options refs [a, b]
            // and currentRef c, the result is [c, a, b]; with currentRef a it stays [a, b].
            return listOf(
                SyncEndpoint(
                    type = type,
                    ref = currentRef,
                    label = savedEndpointLabel(deviceNameById, type, currentRef),
                    canRead = true,
                    canWrite = true
                )
            ) + options
        }

        /**
         * The label is resolved in order: the matching option's label, then the saved-endpoint
         * label for a non-blank ref, and finally an empty string.
         */
        fun selectedRefLabel(
            deviceNameById: Map<String, String>,
            type: SyncEndpointType,
            ref: String,
            options: List<SyncEndpoint>
        ): String = when (type) {
            // Local ignores both ref and options.
            SyncEndpointType.Local -> AppStrings.ui_local
            else -> options.firstOrNull { it.ref == ref }?.label
                ?: ref.takeIf { it.isNotBlank() }?.let { savedEndpointLabel(deviceNameById, type, it) }
                ?: ""
        }
    }
}
