/*
 * Offers a settings entry that withdraws software consent once the user confirms it in a dialog.
 * By default, withdrawal clears the welcome agreement, sets the last-session foreground flag to
 * false and exits the app; callers may pass another onWithdraw.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.teldalor.crash.exitApp
import com.teldalor.utils.SettingsUtils

import strings.AppStrings

fun withdrawSoftwareConsent() {
    SettingsUtils.setWelcomeAgreementAccepted(false)
    SettingsUtils.putBoolean("settings.app.lastSessionForeground", false)
    exitApp()
}

@Composable
fun SoftwareConsentWithdrawal(onWithdraw: () -> Unit = ::withdrawSoftwareConsent) {
    // Kept by remember across recompositions; the item click sets it, and every dialog button and
    // any dismissal clear it.
    var confirm by remember { mutableStateOf(false) }
    AboutSoftwareNavigationItem(
        title = AppStrings.privacy_withdraw_software,
        subtitle = AppStrings.privacy_software_withdraw_description,
        testTag = "withdraw-software-consent",
        onClick = { confirm = true }
    )
    if (confirm) {
        // Confirm hides the dialog before it calls onWithdraw, so the dialog also closes when the
        // callback returns.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    onWithdraw()
                }) { Text(AppStrings.privacy_withdraw_software_confirm) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(AppStrings.button_cancel) }
            },
            title = { Text(AppStrings.privacy_withdraw_software_prompt, maxLines = Int.MAX_VALUE) },
            text = { Text(AppStrings.privacy_withdraw_software_message, maxLines = Int.MAX_VALUE) }
        )
    }
}
