/*
 * Pairs a display name with an Android package name for one listed app.
 */
package com.example

data class BlockedApp(
    val name: String,
    val packageName: String
)
