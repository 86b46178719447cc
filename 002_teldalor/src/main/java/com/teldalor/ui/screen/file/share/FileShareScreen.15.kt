/*
 * Defines a navigation route whose composable content obtains a file-share screen model and an app
 * navigator, then passes both to the shared content composable.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState

class FileShareScreen : AppScreenRoute {

    /**
     * Constant key string, so every instance of this route reports the same key.
     */
    override val key = "FileShareScreen"

    @Composable
    override fun Content() {
        val screenModel = rememberViewModelScreenModel<FileShareScreenModel>()
        val navigator = rememberAppNavigator()

        // This method only gathers dependencies; all layout and interaction for the screen are
        // handled by FileShareScreenContent using these two objects.
        FileShareScreenContent(screenModel, navigator)
    }


}
