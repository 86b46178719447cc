/*
 * Renders the state's current URL into coloured QR code image bytes.
 */
package com.teldalor.ui.components.fileshare

import androidx.compose.runtime.MutableState
import qrcode.QRCode

/** Формирует байты QR-кода для переданного состояния ссылки. */
internal fun qrCodeBytes(
    qrCodeColor: Int,
    qrCodeBackground: Int,
    qrUrlState: MutableState<String>,
): ByteArray {
    // The state is read once here, so later URL changes need a new call.
    return QRCode.ofSquares()
        .withColor(qrCodeColor)
        .withBackgroundColor(qrCodeBackground)
        .withSize(10)
        .build(readQrUrl(qrUrlState))
        .renderToBytes()
}
