/*
 * Renders share-target rows and link-share visitor rows as Material 3 list items, plus pure
 * helpers that pick their text. ShareToDeviceListItem takes its badge label, supporting line and
 * cancel-button visibility from the shareToDeviceListItem functions. Both the composable and those
 * helpers branch on the same FileShareStatus and fall back to the device's ConnectType when no
 * transfer status is present. LinkShareDeviceStatusListItem chooses its prompt and trailing
 * buttons from FileShareLikeCategory alone. shouldShowFileShareMergeDialog is a standalone set
 * comparison over two file lists.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.DeviceIcon
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareStatus
import strings.AppStrings

/**
 * Badge colour follows the same split as the label helper: primary for completed or connected,
 * tertiary for in-progress states, and the default Badge colour for failures.
 */
@Composable
fun ShareToDeviceListItem(
  device: SocketDevice,
  sendStatus: FileShareStatus?,
  sendMessage: String?,
  onCancel: () -> Unit,
  onClick: () -> Unit,
  modifier: Modifier = Modifier
) {
  ListItem(
    modifier = modifier.clickable { onClick() },
    overlineContent = {
      val statusLabel = shareToDeviceListItemStatusLabel(
        sendStatus = sendStatus,
        sendMessage = sendMessage,
        connectType = device.connectType
      )

      when (sendStatus) {
        FileShareStatus.COMPLETED -> {
          Badge(containerColor = MaterialTheme.colorScheme.primary) { Text(statusLabel) }
        }

        FileShareStatus.WAITING, FileShareStatus.SENDING -> {
          Badge(containerColor = MaterialTheme.colorScheme.tertiary) { Text(statusLabel) }
        }

        FileShareStatus.REJECTED -> {
          // The error colour is used only when the message contains ui_reject, the same test
          // shareToDeviceListItemStatusLabel uses. Any other REJECTED message, including null,
          // gets tertiary with the not-received label.
          val isRejected = sendMessage?.contains(AppStrings.ui_reject) == true
          Badge(
            containerColor = if (isRejected) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary
          ) {
            Text(statusLabel)
          }
        }

        FileShareStatus.ERROR -> {
          Badge { Text(statusLabel) }
        }

        // With no transfer status, the badge reflects the socket connection state instead, with
        // the label from shareToDeviceListItemConnectTypeLabel.
        null -> {
          when (device.connectType) {
            ConnectType.Connect -> {
              Badge(containerColor = MaterialTheme.colorScheme.primary) { Text(statusLabel) }
            }

            ConnectType.Loading -> {
              Badge(containerColor = MaterialTheme.colorScheme.tertiary) { Text(statusLabel) }
            }

            ConnectType.Fail, ConnectType.UnConnect, ConnectType.New, ConnectType.Rejected -> {
              Badge { Text(statusLabel) }
            }
          }
        }
      }
    },
    headlineContent = { Text(device.name) },
    supportingContent = {
      val supportingText = shareToDeviceListItemSupportingText(
        sendStatus = sendStatus,
        sendMessage = sendMessage
      )
      Text(supportingText)
    },
    leadingContent = {
      DeviceIcon(device.type)
    },
    trailingContent = {
      if (shareToDeviceListItemCanCancel(sendStatus)) {
        // This button appears for every non-null status, including COMPLETED and ERROR, because
        // shareToDeviceListItemCanCancel only checks for null.
        IconButton(onCancel) {
          Icon(Icons.Default.Close, contentDescription = null)
        }
      }
    }
  )
}

@Composable
fun LinkShareDeviceStatusListItem(
  category: FileShareLikeCategory,
  deviceName: String,
  uploadStatus: String?,
  onShowDeviceLog: () -> Unit,
  onApprove: () -> Unit,
  onRejectOrRemove: () -> Unit,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // supportingContent is passed as null when uploadStatus is null, so the slot is dropped rather
  // than filled with empty text.
  ListItem(
    modifier = modifier.clickable { onClick() },
    overlineContent = {
      when (category) {
        // Only WAITING gets the allow-access prompt; other categories leave the overline empty.
        FileShareLikeCategory.WAITING -> Text(AppStrings.ui_whether_allow_access)
        else -> {}
      }
    },
    headlineContent = { Text(deviceName) },
    supportingContent = uploadStatus?.let { { Text(it) } },
    trailingContent = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // RUNNING adds a log button and WAITING adds an approve button; any other category shows
        // only the reject/remove button below.
        when (category) {
          FileShareLikeCategory.RUNNING -> {
            IconButton(onClick = onShowDeviceLog) {
              Icon(Icons.Default.NavigateNext, contentDescription = null)
            }
          }

          FileShareLikeCategory.WAITING -> {
            IconButton(onClick = onApprove) {
              Icon(Icons.Default.Check, contentDescription = null)
            }
          }

          else -> {}
        }
        IconButton(onClick = onRejectOrRemove) {
          // The same onRejectOrRemove callback gets a Block icon while RUNNING and Close for every
          // other category.
          val icon = if (category == FileShareLikeCategory.RUNNING) {
            Icons.Default.Block
          } else {
            Icons.Default.Close
          }
          Icon(icon, contentDescription = null)
        }
      }
    }
  )
}

fun shareToDeviceListItemSupportingText(sendStatus: FileShareStatus?, sendMessage: String?): String {
  return when (sendStatus) {
    FileShareStatus.COMPLETED -> AppStrings.ui_connected
    FileShareStatus.WAITING -> AppStrings.ui_wait_other_party_receive
    FileShareStatus.SENDING -> AppStrings.share_status_sending
    // Null or blank messages fall back to default text, so a message of "  " yields
    // ui_other_party_did_not_receive.
    FileShareStatus.REJECTED -> sendMessage?.takeIf { it.isNotBlank() }
      ?: AppStrings.ui_other_party_did_not_receive

    FileShareStatus.ERROR -> sendMessage?.takeIf { it.isNotBlank() }
      ?: AppStrings.ui_sending_not_completed_please_try_again

    // A null status always reads as not connected here, even when the badge label shows a
    // connected or connecting ConnectType.
    null -> AppStrings.ui_not_connected
  }
}

fun shareToDeviceListItemCanCancel(sendStatus: FileShareStatus?): Boolean {
  return sendStatus != null
}

fun shareToDeviceListItemStatusLabel(
  sendStatus: FileShareStatus?,
  sendMessage: String?,
  connectType: ConnectType
): String {
  return when (sendStatus) {
    FileShareStatus.COMPLETED -> AppStrings.ui_connected
    FileShareStatus.WAITING -> AppStrings.ui_waiting_receive
    FileShareStatus.SENDING -> AppStrings.ui_sending
    FileShareStatus.REJECTED -> {
      // This is a substring test against the ui_reject string, so a null message or any other text
      // gives ui_not_received.
      if (sendMessage?.contains(AppStrings.ui_reject) == true) {
        AppStrings.ui_rejected
      } else {
        AppStrings.ui_not_received
      }
    }

    FileShareStatus.ERROR -> AppStrings.ui_not_delivered
    null -> shareToDeviceListItemConnectTypeLabel(connectType)
  }
}

/**
 * The when is an expression, so it must cover every ConnectType. Adding a constant stops this from
 * compiling until a label is given.
 */
fun shareToDeviceListItemConnectTypeLabel(connectType: ConnectType): String {
  return when (connectType) {
    ConnectType.Connect -> AppStrings.ui_linked
    ConnectType.Loading -> AppStrings.ui_connecting
    ConnectType.Fail -> AppStrings.ui_connection_failed
    ConnectType.UnConnect -> AppStrings.ui_not_connected
    ConnectType.New -> AppStrings.ui_new_not_connected
    ConnectType.Rejected -> AppStrings.ui_connection_refused
  }
}

internal fun shouldShowFileShareMergeDialog(
    existingFiles: List<FileSimpleInfo>,
    incomingFiles: List<FileSimpleInfo>,
): Boolean {
    // The lists are compared as sets, so order and duplicates are ignored and equality depends on
    // FileSimpleInfo's equals. For example, [a, b] against [b, a, a] gives false. An empty list on
    // either side also gives false.
    return existingFiles.isNotEmpty() &&
        incomingFiles.isNotEmpty() &&
        existingFiles.toSet() != incomingFiles.toSet()
}
