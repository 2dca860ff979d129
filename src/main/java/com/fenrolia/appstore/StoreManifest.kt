package com.fenrolia.appstore

// The manifest your webserver hosts (apps.json) — the list of apps in this store.
data class StoreManifest(
    val store: String = "Fenrolia App Store",
    val updated: String = "",
    val apps: List<StoreApp> = emptyList()
)
