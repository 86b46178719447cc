/*
 * Detaches the given trust object's dialog host when the Compose disposable effect that returned
 * this object is disposed.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.service.network.SftpHostKeyTrust

internal class SftpHostKeyDialogHostDispose(
    private val trust: SftpHostKeyTrust,
) : DisposableEffectResult {
    override fun dispose() = trust.detachDialogHost()
}
