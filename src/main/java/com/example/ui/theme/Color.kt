/*
 * Fixed palette of ARGB colors that the theme file assembles into the light and dark Material 3
 * color schemes; the Emerald, Teal and Amber groups each pair a role color with its on-color and
 * container colors.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val EmeraldPrimary = Color(0xFF1B6B3A)
val EmeraldOnPrimary = Color(0xFFFFFFFF)
val EmeraldPrimaryContainer = Color(0xFFB8F1C7)
val EmeraldOnPrimaryContainer = Color(0xFF00210D)

val TealSecondary = Color(0xFF3E6652)
val TealOnSecondary = Color(0xFFFFFFFF)
val TealSecondaryContainer = Color(0xFFC0ECD2)
val TealOnSecondaryContainer = Color(0xFF002112)

val AmberTertiary = Color(0xFFB45309)
val AmberOnTertiary = Color(0xFFFFFFFF)
val AmberTertiaryContainer = Color(0xFFFFE0B2)
val AmberOnTertiaryContainer = Color(0xFF3A1800)

/**
 * Light neutral surfaces; the outline color is used only by the light scheme.
 */
val SchoolBackgroundLight = Color(0xFFF6FAF7)
val SchoolSurfaceLight = Color(0xFFFFFFFF)
val SchoolSurfaceVariantLight = Color(0xFFE4EDE6)
val SchoolOutlineLight = Color(0xFF727973)

/**
 * Dark-mode primary group; dark mode has no separate secondary or tertiary groups and reuses the
 * light container colors for those roles.
 */
val EmeraldPrimaryDark = Color(0xFF8CD9A3)
val EmeraldOnPrimaryDark = Color(0xFF003919)
val EmeraldPrimaryContainerDark = Color(0xFF005228)
val EmeraldOnPrimaryContainerDark = Color(0xFFB8F1C7)

val SchoolBackgroundDark = Color(0xFF0F1511)
val SchoolSurfaceDark = Color(0xFF171E19)
val SchoolSurfaceVariantDark = Color(0xFF28332B)
