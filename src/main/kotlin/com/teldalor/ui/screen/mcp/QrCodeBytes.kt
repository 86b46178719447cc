/*
 * Encodes url as a square-module QR code in the given colour and background, renders it, and
 * returns the image bytes.
 */
package com.teldalor.ui.screen.mcp

import qrcode.QRCode

internal fun qrCodeBytes(
    qrCodeColor: Int,
    qrCodeBackground: Int,
    url: String
): ByteArray {
    return QRCode.ofSquares()
        .withColor(qrCodeColor)
        .withBackgroundColor(qrCodeBackground)
        .withSize(10)
        .build(url)
        .renderToBytes()
}
