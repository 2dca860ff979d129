/*
 * A catalog entry parsed from the manifest JSON, with a default for every field.
 */
package com.fenrolia.appstore

// One app published in this store.
data class StoreApp(
    val id: String = "",
    val name: String = "",
    val tagline: String = "",
    val desc: String = "",
    val versionCode: Long = 0,
    val versionName: String = "",
    val apk: String = "",
    val size: Long = 0,
    val icon: String = ""
) {
    /**
     * Uses binary megabytes: 5242880 bytes shows as 5.0 MB, and a zero or negative size shows as
     * empty.
     */
    val sizeText: String get() = if (size <= 0) "" else "%.1f MB".format(size / 1_048_576.0)
}
