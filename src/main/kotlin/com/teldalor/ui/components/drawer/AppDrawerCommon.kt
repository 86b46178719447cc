/*
 * Lays out drawer header rows and titled drawer sections with Compose. AppDrawerItem reuses
 * AppDrawerHeader for its title row, then places its own content below it and ends with a 12 dp
 * gap. Any change to the header's padding or layout therefore also changes every item.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AppDrawerHeader(
    title: String,
    modifier: Modifier? = null,
    icon: (@Composable () -> Unit)? = null,
    actions: @Composable () -> Unit,
) {
    // A null modifier gets the default padding (16 start, 20 top, 16 end, 12 bottom dp). Any
    // modifier passed in replaces that padding entirely instead of adding to it.
    val modifier = modifier
        ?: Modifier.padding(
            start = 16.dp,
            top = 20.dp,
            end = 16.dp,
            bottom = 12.dp,
        )

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            icon()
            Spacer(modifier = Modifier.width(8.dp))
        }
        // The weight makes the title fill whatever width the icon and actions leave. A long title
        // is cut with an ellipsis on one line instead of pushing the actions out of the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),

            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // This gap is added even when actions draws nothing.
        Spacer(modifier = Modifier.width(8.dp))

        actions()
    }
}

@Composable
fun AppDrawerItem(
    title: String,
    modifier: Modifier? = null,
    icon: (@Composable () -> Unit)? = null,
    trailingContent: @Composable () -> Unit = {},
    content: @Composable (() -> Unit)
) {
    // A null modifier is passed straight through, so items get the header's default padding too.
    AppDrawerHeader(
        title = title,
        modifier = modifier,
        icon = icon,
        actions = trailingContent,
    )

    content()

    // This gap separates one item's content from the next item's header.
    Spacer(modifier = Modifier.height(12.dp))
}
