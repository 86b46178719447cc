/*
 * Draws a small extended floating action button that starts a connection test and shows whether a
 * test is running. The composable does not choose its label and icon itself. It passes the
 * isTesting flag to a plain function, so that choice can be checked without composing any UI. The
 * button then shows either a loading indicator or a link icon, and forwards clicks, colors and
 * modifier unchanged.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import strings.AppStrings

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.material3.ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun TestConnectionButton(
    isTesting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.tertiary,
    contentColor: Color = MaterialTheme.colorScheme.onTertiary,
    idleText: String = AppStrings.ui_test_connection,
    testingText: String = AppStrings.ui_testing,
) {
    // For example, isTesting = true gives the testing text with showProgress = true, and false
    // gives the idle text with showProgress = false.
    val contentState = testConnectionButtonContentState(
        isTesting = isTesting,
        idleText = idleText,
        testingText = testingText,
    )
    SmallExtendedFloatingActionButton(
        text = {
            Text(contentState.text)
        },
        icon = {
            if (contentState.showProgress) {
                // Sized at 24 dp and tinted with the ambient content color so it takes the link
                // icon's place and matches the button's contentColor.
                LoadingIndicator(
                    modifier = Modifier.size(24.dp),
                    color = LocalContentColor.current
                )
            } else {
                // No description is given, because the text label beside the icon already names
                // the action.
                Icon(Icons.Default.Link, contentDescription = null)
            }
        },
        onClick = onClick,
        modifier = modifier,
        containerColor = containerColor,
        contentColor = contentColor
    )
}

fun testConnectionButtonContentState(
    isTesting: Boolean,
    idleText: String = AppStrings.ui_test_connection,
    testingText: String = AppStrings.ui_testing,
): TestConnectionButtonContentState = if (isTesting) {
    TestConnectionButtonContentState(text = testingText, showProgress = true)
} else {
    TestConnectionButtonContentState(text = idleText, showProgress = false)
}
