/*
 * Protocol choices for filtering network entries, each pairing a display label with a protocol
 * string.
 */
package com.teldalor.ui.screen.network

import strings.AppStrings

internal enum class NetworkProtocolFilter(val label: String, val protocol: String?) {
    All(AppStrings.ui_all, null),
    FTP("FTP", "FTP"),
    SFTP("SFTP", "SFTP"),
    SMB("SMB", "SMB"),
    S3("S3", "S3"),
    WebDav("WebDav", "WebDav"),
    LinkShare("LinkShare", "LinkShare")
}
