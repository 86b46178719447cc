/*
 * Holds fixed composable lambdas for the about-software settings screen. The first group only
 * draws the title text, a back-arrow icon with no content description, and button labels from
 * AppStrings. The later group renders AboutSoftwareContent with version "1.0.0", a flag and an
 * AppUpdateSnapshot in different update states. In every case both callbacks are empty.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.teldalor.pro.domain.model.AppUpdateSnapshot
import com.teldalor.pro.domain.model.AppUpdateStatus

import strings.AppStrings

/**
 * Each property is built once, when the object is first initialized, and every reader gets that
 * same lambda instance.
 */
internal object `ComposableSingletons$AboutSoftwareScreenKt` {
    internal val `lambda$_509091272`: @Composable () -> Unit = {
        Text(AppStrings.settings_about_software_title)
    }

    internal val `lambda$_197645608`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }

    /**
     * The RowScope receiver lets these label lambdas fill slots whose content runs inside a Row.
     */
    internal val `lambda$848076647`: @Composable RowScope.() -> Unit = {
        Text(AppStrings.settings_about_software_view_notes)
    }

    internal val `lambda$_1499773616`: @Composable () -> Unit = {
        Text(AppStrings.settings_about_software_check_updates)
    }

    internal val `lambda$_664725646`: @Composable RowScope.() -> Unit = {
        Text(AppStrings.ui_got_it)
    }

    internal val `lambda$_1947075366`: @Composable RowScope.() -> Unit = {
        Text(AppStrings.settings_about_software_open_link)
    }

    /**
     * Shows the same ui_got_it label as the lambda above, but as a separate instance.
     */
    internal val `lambda$_1913358927`: @Composable RowScope.() -> Unit = {
        Text(AppStrings.ui_got_it)
    }

    // Preview states of the about screen content
    internal val `lambda$_1151962155`: @Composable () -> Unit = {
        AboutSoftwareContent(
            "1.0.0",
            true,
            AppUpdateSnapshot(),
            {},
            {}
        )
    }

    /**
     * Differs from the preceding preview only by passing false as the flag.
     */
    internal val `lambda$_270427551`: @Composable () -> Unit = {
        AboutSoftwareContent(
            "1.0.0",
            false,
            AppUpdateSnapshot(),
            {},
            {}
        )
    }

    /**
     * Pairs AppUpdateStatus.Newer with previewNewerUpdate as the snapshot's second constructor
     * argument.
     */
    internal val `lambda$907576090`: @Composable () -> Unit = {
        AboutSoftwareContent(
            "1.0.0",
            true,
            AppUpdateSnapshot(
                AppUpdateStatus.Newer,
                previewNewerUpdate
            ),
            {},
            {}
        )
    }

    internal val `lambda$1827601150`: @Composable () -> Unit = {
        AboutSoftwareContent(
            "1.0.0",
            true,
            AppUpdateSnapshot(
                AppUpdateStatus.Newer,
                previewNewerUpdate
            ),
            {},
            {}
        )
    }

    /**
     * Sets only the status, so the snapshot's other fields keep their defaults.
     */
    internal val `lambda$_1741209300`: @Composable () -> Unit = {
        AboutSoftwareContent(
            "1.0.0",
            true,
            AppUpdateSnapshot(
                AppUpdateStatus.UpToDate
            ),
            {},
            {}
        )
    }

    /**
     * Passes errorMessage by name, which leaves the parameters between it and the status at their
     * defaults.
     */
    internal val `lambda$_558205732`: @Composable () -> Unit = {
        AboutSoftwareContent(
            "1.0.0",
            true,
            AppUpdateSnapshot(
                AppUpdateStatus.Error,
                errorMessage = AppStrings.settings_about_software_check_failed
            ),
            {},
            {}
        )
    }
}
