/*
 * Wraps the app in a Material theme built from the appearance settings, which it collects as
 * state. With custom colour on and a seed hex that parses, every colour role is derived from the
 * seed's hue. Otherwise the default light or dark scheme is used, following the system. The
 * language setting sets the JVM's default locale, and keying the content on it forces all text to
 * recompose.
 */
package com.teldalor

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.teldalor.ui.state.settings.SettingsState
import org.koin.compose.koinInject
import java.util.Locale

private val systemLocale: Locale = Locale.getDefault()

/**
 * The app's Material theme, with the appearance settings applied: the custom seed colour when it
 * is on, and the chosen app language as the default locale (dates and numbers follow it).
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun TeldaLorAppTheme(content: @Composable () -> Unit) {
    val settingsState = koinInject<SettingsState>()
    val customColorEnabled by settingsState.customColorEnabled.collectAsState()
    val seedColorHex by settingsState.seedColorHex.collectAsState()
    val languageMode by settingsState.appLanguageMode.collectAsState()
    val dark = isSystemInDarkTheme()
    // Rebuilt only when the custom-colour flag, the hex or the system dark mode changes.
    val colorScheme = remember(customColorEnabled, seedColorHex, dark) {
        // Null when custom colour is off or the hex is invalid; either way the default scheme for
        // the current mode is used.
        val seed = if (customColorEnabled) parseSeedColor(seedColorHex) else null
        when {
            seed != null -> seedColorScheme(seed, dark)
            dark -> darkColorScheme()
            else -> lightColorScheme()
        }
    }
    // The Locale.setDefault side effect runs only when languageMode changes, since it sits inside
    // remember.
    val locale = remember(languageMode) { languageMode.locale(systemLocale).also(Locale::setDefault) }
    MaterialExpressiveTheme(colorScheme = colorScheme, motionScheme = MotionScheme.expressive()) {
        // Keyed on the locale so every text is composed again in the new language.
        key(locale) { content() }
    }
}

/**
 * `#RRGGBB` (or `RRGGBB`) as an opaque colour, or null when it is not one.
 */
fun parseSeedColor(hex: String): Color? {
    // For example, " #3366CC " becomes "3366CC"; any length other than six, such as "#36C",
    // returns null.
    val digits = hex.trim().removePrefix("#")
    if (digits.length != 6) return null
    // "3366CC" parses to 0x3366CC, and OR-ing in 0xFF000000 makes it fully opaque. Non-hex digits
    // such as "GG0000" give null.
    return digits.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
}

/**
 * A colour scheme whose roles are tones of [seed]: the seed's hue with lightness set per role.
 */
internal fun seedColorScheme(seed: Color, dark: Boolean): ColorScheme {
    val hsl = FloatArray(3)
    // Channels go from 0–1 floats to 0–255 ints, so #3366CC gives 51, 102, 204. The resulting hue
    // is 220° and the saturation is 153/204 = 0.75.
    java.awt.Color.RGBtoHSB(
        (seed.red * 255).toInt(), (seed.green * 255).toInt(), (seed.blue * 255).toInt(), hsl,
    )
    // RGBtoHSB returns the hue as a fraction of the circle, for example 0.611 × 360 = 220°. The
    // brightness in slot 2 is never used.
    val hue = hsl[0] * 360f
    val saturation = hsl[1]
    // Keeps the seed's hue and, by default, its saturation; the background, surface and variant
    // roles pass 0.1 or 0.15 for near-neutral tints.
    fun tone(lightness: Float, sat: Float = saturation) = Color.hsl(hue, sat.coerceIn(0f, 1f), lightness)
    // Rotates the hue for the secondary (+15°) and tertiary (+60°) roles, at 70% of the seed's
    // saturation. mod wraps the result, so 350° + 15° gives 5°.
    fun shifted(degrees: Float, lightness: Float) =
        Color.hsl((hue + degrees).mod(360f), (saturation * 0.7f).coerceIn(0f, 1f), lightness)
    // Dark mode uses light tones (0.80) for accents on very dark surfaces (0.07). Roles not listed
    // keep the values of the default scheme.
    return if (dark) {
        darkColorScheme(
            primary = tone(0.80f), onPrimary = tone(0.20f),
            primaryContainer = tone(0.30f), onPrimaryContainer = tone(0.90f),
            secondary = shifted(15f, 0.80f), onSecondary = shifted(15f, 0.20f),
            secondaryContainer = shifted(15f, 0.30f), onSecondaryContainer = shifted(15f, 0.90f),
            tertiary = shifted(60f, 0.80f), onTertiary = shifted(60f, 0.20f),
            tertiaryContainer = shifted(60f, 0.30f), onTertiaryContainer = shifted(60f, 0.90f),
            background = tone(0.07f, 0.1f), onBackground = tone(0.90f, 0.1f),
            surface = tone(0.07f, 0.1f), onSurface = tone(0.90f, 0.1f),
            surfaceVariant = tone(0.30f, 0.15f), onSurfaceVariant = tone(0.80f, 0.15f),
        )
    } else {
        // Light mode inverts the lightness: accents at 0.40 with white text on them, and surfaces
        // at 0.98.
        lightColorScheme(
            primary = tone(0.40f), onPrimary = Color.White,
            primaryContainer = tone(0.90f), onPrimaryContainer = tone(0.10f),
            secondary = shifted(15f, 0.40f), onSecondary = Color.White,
            secondaryContainer = shifted(15f, 0.90f), onSecondaryContainer = shifted(15f, 0.10f),
            tertiary = shifted(60f, 0.40f), onTertiary = Color.White,
            tertiaryContainer = shifted(60f, 0.90f), onTertiaryContainer = shifted(60f, 0.10f),
            background = tone(0.98f, 0.1f), onBackground = tone(0.10f, 0.1f),
            surface = tone(0.98f, 0.1f), onSurface = tone(0.10f, 0.1f),
            surfaceVariant = tone(0.90f, 0.15f), onSurfaceVariant = tone(0.30f, 0.15f),
        )
    }
}
