/*
 * Shows the welcome agreement as a screen route, with content sized to the space left above a
 * bottom bar that holds the accept toggle, document links and a continue action. Continuing stores
 * the acceptance through SettingsUtils and then calls onAccepted. Both the content and the bar can
 * open a document, which appears in a dialog until dismissed.
 */
package com.teldalor.ui.screen.onboarding

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.agreement.AgreementDocumentDialog
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.utils.SettingsUtils

/**
 * onAccepted is only called from the continue action, after the acceptance has been stored.
 */
class WelcomeAgreementScreen(private val onAccepted: () -> Unit) : AppScreenRoute {

    @Composable
    override fun Content() {
        // rememberSaveable keeps the accepted state across recreation, while the open document
        // uses plain remember and is not restored.
        var agreementAccepted by rememberSaveable { mutableStateOf(false) }
        var selectedDocumentType by remember { mutableStateOf<WelcomeAgreementDocumentType?>(null) }

        AppScaffold { contentPadding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(contentPadding),
            ) {
                // weight(1f) gives the content only the height the bottom bar leaves, so the bar
                // stays visible, and BoxWithConstraints passes that remaining size to the layout
                // resolver.
                BoxWithConstraints(modifier = Modifier.weight(1f)) {
                    val contentLayout = resolveWelcomeAgreementContentLayout(
                        maxWidth = maxWidth,
                        maxHeight = maxHeight,
                    )

                    WelcomeAgreementContent(
                        layout = contentLayout,
                        onOpenDocument = { docType -> selectedDocumentType = docType },
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                WelcomeAgreementBottomBar(
                    agreementAccepted = agreementAccepted,
                    onAgreementAcceptedChange = { accepted -> agreementAccepted = accepted },
                    onOpenDocument = { docType -> selectedDocumentType = docType },
                    onContinue = {
                        if (canContinueWelcomeAgreement(agreementAccepted)) {
                            // The flag is written before onAccepted runs, so it is already stored
                            // when the callback acts.
                            SettingsUtils.setWelcomeAgreementAccepted(true)
                            onAccepted()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Only one document shows at a time: opening another replaces it, and dismissing resets
        // the state to null, which closes the dialog.
        selectedDocumentType?.let { docType ->
            val document = welcomeAgreementDocument(docType)
            AgreementDocumentDialog(
                title = document.title,
                paragraphs = document.paragraphs,
                onDismiss = { selectedDocumentType = null },
            )
        }
    }
}
