/*
 * Two outcomes for a connection-failure dialog: dismiss it, or trust the new certificate.
 */
package com.teldalor.ui.components.dialog

enum class DeviceConnectionFailureDialogAction {
    Dismiss,
    TrustNewCertificate
}
