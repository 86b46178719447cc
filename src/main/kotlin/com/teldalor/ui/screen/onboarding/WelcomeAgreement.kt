/*
 * Builds the onboarding welcome step: a scrolling body with the welcome text and one link per
 * agreement document, and a bottom bar with the accept check box, a user-agreement link and the
 * continue button. Both composables are stateless. The caller owns the accepted flag and handles
 * opening documents and continuing, and the composables only report clicks through their
 * callbacks. resolveWelcomeAgreementContentLayout picks padding and width from the available size.
 * welcomeAgreementDocument maps each document type to its title and paragraphs from AppStrings.
 */
package com.teldalor.ui.screen.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import strings.AppStrings

/**
 * The declaration order sets the order of the document links in WelcomeAgreementContent.
 */
enum class WelcomeAgreementDocumentType { UserAgreement, PrivacyPolicy }

data class WelcomeAgreementDocument(val title: String, val paragraphs: List<String>)

/**
 * How the welcome text is laid out in the space it gets.
 */
data class WelcomeAgreementContentLayout(val horizontalPadding: Dp, val maxContentWidth: Dp)

/**
 * Below 600.dp the text gets 16.dp side padding and may use the whole width; from 600.dp it gets
 * 48.dp padding and is capped at 720.dp. For example, a 400.dp width gives (16.dp, 400.dp) and an
 * 800.dp width gives (48.dp, 720.dp).
 */
fun resolveWelcomeAgreementContentLayout(maxWidth: Dp, maxHeight: Dp): WelcomeAgreementContentLayout =
    if (maxWidth < 600.dp) WelcomeAgreementContentLayout(16.dp, maxWidth) else WelcomeAgreementContentLayout(48.dp, 720.dp)

/**
 * The continue button's enabled state comes from here, so continuing needs the agreement accepted.
 */
fun canContinueWelcomeAgreement(agreementAccepted: Boolean): Boolean = agreementAccepted

/**
 * The when is exhaustive over the enum, so a new document type will not compile until it gets a
 * branch here. The titles built here are also the link labels in the body.
 */
fun welcomeAgreementDocument(type: WelcomeAgreementDocumentType): WelcomeAgreementDocument = when (type) {
    WelcomeAgreementDocumentType.UserAgreement -> WelcomeAgreementDocument(
        AppStrings.ui_welcome_user_agreement,
        listOf(AppStrings.ui_welcome_user_agreement_use, AppStrings.ui_welcome_user_agreement_network, AppStrings.ui_welcome_user_agreement_liability),
    )
    WelcomeAgreementDocumentType.PrivacyPolicy -> WelcomeAgreementDocument(
        AppStrings.ui_welcome_privacy_policy,
        listOf(AppStrings.ui_welcome_privacy_policy_local, AppStrings.ui_welcome_privacy_policy_network, AppStrings.ui_welcome_privacy_policy_withdraw),
    )
}

@Composable
fun WelcomeAgreementContent(
    layout: WelcomeAgreementContentLayout,
    onOpenDocument: (WelcomeAgreementDocumentType) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer column scrolls and centres its child, so on wide screens the width-capped inner
    // column sits in the middle.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = layout.horizontalPadding, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = layout.maxContentWidth), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(AppStrings.ui_welcome_title, style = MaterialTheme.typography.headlineMedium)
            Text(AppStrings.ui_welcome_message, style = MaterialTheme.typography.bodyLarge)
            WelcomeAgreementDocumentType.entries.forEach { type ->
                TextButton(onClick = { onOpenDocument(type) }) { Text(welcomeAgreementDocument(type).title) }
            }
        }
    }
}

@Composable
fun WelcomeAgreementBottomBar(
    agreementAccepted: Boolean,
    onAgreementAcceptedChange: (Boolean) -> Unit,
    onOpenDocument: (WelcomeAgreementDocumentType) -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the accept row the leftover width, which pushes the link and the
            // continue button to the end.
            Row(
                modifier = Modifier.weight(1f).clickable { onAgreementAcceptedChange(!agreementAccepted) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The check box reports its new value itself, while the clickable row around it
                // flips the current value. Either way, tapping the box or its label toggles
                // acceptance.
                Checkbox(checked = agreementAccepted, onCheckedChange = onAgreementAcceptedChange)
                Text(AppStrings.ui_welcome_accept)
            }
            TextButton(onClick = { onOpenDocument(WelcomeAgreementDocumentType.UserAgreement) }) {
                Text(AppStrings.ui_welcome_user_agreement)
            }
            Button(onClick = onContinue, enabled = canContinueWelcomeAgreement(agreementAccepted)) {
                Text(AppStrings.ui_welcome_continue)
            }
        }
    }
}
