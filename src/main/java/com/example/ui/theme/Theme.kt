/*
 * Builds Material 3 light and dark color schemes from the palette and wraps app content in
 * MaterialTheme. The darkTheme flag picks the scheme and defaults to the system setting. Any role
 * left unset falls back to the library defaults of darkColorScheme or lightColorScheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Secondary and tertiary take the light palette's container colors here. Their container roles and
 * outline stay at library defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = EmeraldPrimaryDark,
    onPrimary = EmeraldOnPrimaryDark,
    primaryContainer = EmeraldPrimaryContainerDark,
    onPrimaryContainer = EmeraldOnPrimaryContainerDark,
    secondary = TealSecondaryContainer,
    onSecondary = TealOnSecondaryContainer,
    tertiary = AmberTertiaryContainer,
    onTertiary = AmberOnTertiaryContainer,
    background = SchoolBackgroundDark,
    onBackground = Color(0xFFE2E8E3),
    surface = SchoolSurfaceDark,
    onSurface = Color(0xFFE2E8E3),
    surfaceVariant = SchoolSurfaceVariantDark,
    onSurfaceVariant = Color(0xFFC1CBC3),
)

/**
 * Unlike the dark scheme, this one also sets the container roles and outline.
 */
private val LightColorScheme = lightColorScheme(
    primary = EmeraldPrimary,
    onPrimary = EmeraldOnPrimary,
    primaryContainer = EmeraldPrimaryContainer,
    onPrimaryContainer = EmeraldOnPrimaryContainer,
    secondary = TealSecondary,
    onSecondary = TealOnSecondary,
    secondaryContainer = TealSecondaryContainer,
    onSecondaryContainer = TealOnSecondaryContainer,
    tertiary = AmberTertiary,
    onTertiary = AmberOnTertiary,
    tertiaryContainer = AmberTertiaryContainer,
    onTertiaryContainer = AmberOnTertiaryContainer,
    background = SchoolBackgroundLight,
    onBackground = Color(0xFF171D19),
    surface = SchoolSurfaceLight,
    onSurface = Color(0xFF171D19),
    surfaceVariant = SchoolSurfaceVariantLight,
    onSurfaceVariant = Color(0xFF414942),
    outline = SchoolOutlineLight,
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only darkTheme decides; passing false forces light colors even when the system is dark.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Descendants read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
