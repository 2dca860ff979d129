/*
 * Pairs a catalog entry with its installed versionCode; an update means installed plus a higher
 * catalog versionCode.
 */
package com.fenrolia.appstore

/** A published app paired with its installed versionCode (null when not installed). */
data class AppState(val app: StoreApp, val installedVersionCode: Long?) {
    val installed: Boolean get() = installedVersionCode != null
    val hasUpdate: Boolean get() = installedVersionCode != null && app.versionCode > installedVersionCode
}
