/*
 * Plain value holding one release's version code, version name, download link and notes.
 */
package com.example

data class RemoteVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String
)
