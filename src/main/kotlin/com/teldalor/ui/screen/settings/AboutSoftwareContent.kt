/*
 * Provides the About screen pieces: a title and back icon for the screen's bar, the main scrolling
 * content, and a reusable navigation row. LocalAboutSoftwareContent is stateless. The caller
 * passes the version, the log-capture flag and the update snapshot, and receives the switch
 * changes and update-check clicks. The consent withdrawal section is appended at the bottom of the
 * same column.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.pro.domain.model.AppUpdateSnapshot
import com.teldalor.pro.domain.model.AppUpdateStatus
import strings.AppStrings

@Composable
internal fun noProAboutSoftwareScreenTitle() {
    Text(AppStrings.settings_about_software_title)
}

@Composable
internal fun noProAboutSoftwareScreenIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.cd_back)
}

/**
 * About: the version, the update check (an account server's feed: signed out it answers so), the
 * auto-capture-logs switch and consent withdrawal.
 */
@Composable
internal fun LocalAboutSoftwareContent(
    version: String,
    autoCaptureLogs: Boolean,
    onAutoCaptureLogsChanged: (Boolean) -> Unit,
    update: AppUpdateSnapshot,
    onCheckUpdates: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.verticalScroll(rememberScrollState())) {
        // The test tag marks the version text itself rather than the row, so the exact string
        // passed in can be found.
        ListItem(
            headlineContent = { Text(AppStrings.settings_about_software_version) },
            supportingContent = { Text(version, modifier = Modifier.testTag("app-version")) },
        )
        // The supporting line appears only when the update status is SignedOut. For any other
        // status it is null, so the row shows just the headline. The row stays clickable in every
        // status, so onCheckUpdates fires even when signed out.
        ListItem(
            headlineContent = { Text(AppStrings.settings_about_software_check_updates) },
            supportingContent = if (update.status == AppUpdateStatus.SignedOut) {
                { Text(AppStrings.settings_about_software_update_signed_out, Modifier.testTag("update-signed-out")) }
            } else null,
            modifier = Modifier.testTag("check-updates").clickable(onClick = onCheckUpdates),
        )
        ListItem(
            headlineContent = { Text(AppStrings.settings_about_software_auto_capture_logs) },
            supportingContent = { Text(AppStrings.settings_about_software_auto_capture_logs_description) },
            trailingContent = {
                Switch(
                    checked = autoCaptureLogs,
                    onCheckedChange = onAutoCaptureLogsChanged,
                    modifier = Modifier.testTag("auto-capture-logs"),
                )
            },
        )
        // Rendered last, below the switch row, inside the same scrolling column.
        SoftwareConsentWithdrawal()
    }
}

/**
 * A row of About that opens something when clicked.
 */
@Composable
internal fun AboutSoftwareNavigationItem(
    title: String,
    subtitle: String,
    testTag: String,
    onClick: () -> Unit,
) {
    // The tag is applied before clickable, and the whole row handles the click, not just the
    // chevron.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = { ChevronRightIcon() },
        modifier = Modifier.testTag(testTag).clickable(onClick = onClick),
    )
}
