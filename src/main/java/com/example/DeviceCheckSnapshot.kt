/*
 * Bundles one reading of connectivity, battery level, environment violations and blocked apps.
 */
package com.example

data class DeviceCheckSnapshot(
    val isConnected: Boolean,
    val connectionLabel: String,
    val batteryPercent: Int,
    val environmentViolations: List<String>,
    val blockedApps: List<BlockedApp>
)
