package com.teldalor.ui.screen.network.form

import com.teldalor.service.network.StorageAccountKind

/**
 * The kind of account a storage of this protocol needs, or null when it signs in with its own
 * user name and password.
 */
fun String.storageKind(): StorageAccountKind? = StorageAccountKind.entries.firstOrNull { it.name == this }
