/*
 * Registers itself with the injected SftpHostKeyTrust while in composition. It shows a dialog
 * whenever the trust object's pending request is not null. Every way out of the dialog reports a
 * yes or no through trust.answer: the trust button gives true, and both the reject button and
 * dismissal give false. The dialog stays on screen until pending turns null again.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.teldalor.service.network.SftpHostKeyTrust
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Asks whether to trust the unknown or changed SFTP host key that [SftpHostKeyTrust] holds;
 * placed once in the window. Closing the dialog refuses the key.
 */
@Composable
fun SftpHostKeyDialogHost() {
    val trust = koinInject<SftpHostKeyTrust>()
    // The host is attached once for each trust instance. The returned SftpHostKeyDialogHostDispose
    // serves as the cleanup, which runs when trust changes or this host leaves composition.
    DisposableEffect(trust) {
        trust.attachDialogHost()
        SftpHostKeyDialogHostDispose(trust)
    }
    // A null request shows no dialog at all.
    val request by trust.pending.collectAsState()
    request?.let {
        AlertDialog(
            onDismissRequest = { trust.answer(false) },
            title = { Text(if (it.changed) AppStrings.ui_sftp_host_key_changed else AppStrings.ui_sftp_unknown_host_key) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selection container lets the user copy the host, key type and
                    // fingerprint, for example to compare them elsewhere.
                    SelectionContainer {
                        Text(AppStrings.ui_sftp_host_arg0_offers_arg1_key_arg2_trust_it.format(it.host, it.keyType, it.fingerprint))
                    }
                    // The extra warning, in the error colour, appears only for a key that differs
                    // from the known one, not for a first-seen key.
                    if (it.changed) {
                        Text(AppStrings.ui_sftp_host_key_differs_from_the_known_one, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { trust.answer(true) }) { Text(AppStrings.ui_trust_connect) } },
            dismissButton = { TextButton(onClick = { trust.answer(false) }) { Text(AppStrings.ui_reject) } },
        )
    }
}
