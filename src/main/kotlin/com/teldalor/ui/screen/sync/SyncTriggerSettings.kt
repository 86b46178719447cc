/*
 * Draws the sync settings for trigger events and run conditions, and a dialog for running sync
 * despite unmet conditions, plus helpers that compare a task's condition settings and turn a
 * condition set into text. SyncTriggerSettings holds no state: it shows the flags it is given and
 * reports each switch change through its callback, so the caller owns and updates the values. Each
 * switch is drawn by SyncSwitchRow, and the dialog names its conditions through
 * syncConditionsLabel. The Wi-Fi and charging switches appear only when supportsConditions is
 * true, which by default means Android or iOS.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.DeviceType
import com.teldalor.platformType
import com.teldalor.service.sync.SyncRunCondition
import com.teldalor.ui.state.main.SyncTask
import strings.AppStrings

/**
 * True only when current exists and matches expected on owner device and both condition flags;
 * other SyncTask fields are not compared, so tasks differing elsewhere still count as having the
 * same settings.
 */
internal fun sameSyncConditionSettings(expected: SyncTask, current: SyncTask?): Boolean =
    current != null &&
        expected.ownerDeviceId == current.ownerDeviceId &&
        expected.requireWifi == current.requireWifi &&
        expected.requireCharging == current.requireCharging

/**
 * An empty set yields the plain queuing text; otherwise the joined names fill the waiting message,
 * e.g. {Wifi, Charging} inserts the Wi-Fi and charging labels joined by ", ".
 */
internal fun syncWaitingConditionsLabel(conditions: Set<SyncRunCondition>): String =
    if (conditions.isEmpty()) {
        AppStrings.ui_queuing
    } else {
        AppStrings.sync_waiting_conditions.format(syncConditionsLabel(conditions))
    }

/**
 * Labels follow the set's iteration order, and an empty set gives an empty string; the when has no
 * else, so a new SyncRunCondition value will not compile until it gets a branch here.
 */
internal fun syncConditionsLabel(conditions: Set<SyncRunCondition>): String =
    conditions.joinToString(", ") { condition ->
        when (condition) {
            SyncRunCondition.Wifi -> AppStrings.sync_condition_wifi
            SyncRunCondition.Charging -> AppStrings.sync_condition_charging
        }
    }

/**
 * The default reads platformType when called; every other device type reports no support.
 */
internal fun supportsSyncRunConditions(
    platform: DeviceType = platformType,
): Boolean = platform == DeviceType.Android || platform == DeviceType.IOS

/**
 * Pass supportsConditions explicitly, for instance in tests, to force either branch whatever the
 * platform.
 */
@Composable
internal fun SyncTriggerSettings(
    deviceConnect: Boolean,
    networkAvailable: Boolean,
    requireWifi: Boolean,
    requireCharging: Boolean,
    onDeviceConnect: (Boolean) -> Unit,
    onNetworkAvailable: (Boolean) -> Unit,
    onRequireWifi: (Boolean) -> Unit,
    onRequireCharging: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    supportsConditions: Boolean = supportsSyncRunConditions(),
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = AppStrings.sync_events_title,
            modifier = Modifier.semantics { heading() },
        )
        SyncSwitchRow(
            label = AppStrings.sync_event_device,
            checked = deviceConnect,
            onCheckedChange = onDeviceConnect,
            switchModifier = Modifier.testTag("sync-event-device"),
        )
        SyncSwitchRow(
            label = AppStrings.sync_event_network,
            checked = networkAvailable,
            onCheckedChange = onNetworkAvailable,
            switchModifier = Modifier.testTag("sync-event-network"),
        )
        Text(text = AppStrings.sync_events_hint)
        Text(
            text = AppStrings.sync_conditions_title,
            modifier = Modifier.semantics { heading() },
        )
        // When unsupported, requireWifi and requireCharging are still accepted but neither shown
        // nor changeable; only a notice appears.
        if (supportsConditions) {
            SyncSwitchRow(
                label = AppStrings.sync_require_wifi,
                checked = requireWifi,
                onCheckedChange = onRequireWifi,
                switchModifier = Modifier.testTag("sync-require-wifi"),
            )
            SyncSwitchRow(
                label = AppStrings.sync_require_charging,
                checked = requireCharging,
                onCheckedChange = onRequireCharging,
                switchModifier = Modifier.testTag("sync-require-charging"),
            )
            Text(text = AppStrings.sync_conditions_hint)
        } else {
            Text(text = AppStrings.sync_conditions_unsupported)
        }
    }
}

@Composable
internal fun SyncSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    switchModifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label column the width left over after the switch, so long labels
        // wrap instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label)
            supportingText?.let { Text(text = it) }
        }
        // The label is set as the switch's content description so accessibility services announce
        // what it toggles.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = switchModifier.semantics { contentDescription = label },
        )
    }
}

@Composable
internal fun SyncConditionOverrideDialog(
    conditions: Set<SyncRunCondition>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A dismiss request (tapping outside or back) and Cancel both call onDismiss; only the confirm
    // button calls onConfirm. The dialog stays shown while composed, so the caller must stop
    // composing it in both callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.testTag("sync-condition-confirmation"),
        title = { Text(AppStrings.sync_ignore_conditions_title) },
        text = {
            Text(
                AppStrings.sync_ignore_conditions_hint.format(syncConditionsLabel(conditions)),
            )
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("sync-ignore-conditions"),
            ) { Text(AppStrings.sync_ignore_conditions) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) }
        },
    )
}
