/*
 * Holds two small helpers for the network edit form: a section title in the theme's primary label
 * style, and a function that turns the WebDav header rows into the map stored in the WebDav
 * extras.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.teldalor.ui.screen.network.form.WebDavHeaderEntry

@Composable
fun NetworkEditSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

// Header names are trimmed; entries whose name is blank are skipped.
internal fun List<WebDavHeaderEntry>.toHeaderMap(): Map<String, String> {
    val result = linkedMapOf<String, String>()
    this.forEach { (name, value) ->
        val key = name.trim()
        if (key.isNotEmpty()) {
            // If two rows trim to the same name, the later row's value wins. Values are kept as
            // typed, untrimmed.
            result[key] = value
        }
    }
    return result
}
