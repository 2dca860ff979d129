/*
 * Wraps the network and package-manager work behind the store screens. The manifest fetch and the
 * per-app version lookups build the AppState list. A download writes one APK into the cache with
 * percent callbacks, and launchInstaller passes that file to the system installer through a
 * FileProvider URI. Fetch and download turn every failure into null.
 */
package com.fenrolia.appstore

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Where the store fetches its list of apps. */
const val MANIFEST_URL = "https://apps.example/store/apps.json"

object Store {
    private val gson = Gson()

    /** Fetch this store's list of published apps. */
    fun fetchManifest(): StoreManifest? = try {
        val conn = URL(MANIFEST_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"; conn.connectTimeout = 15000; conn.readTimeout = 15000
        val json = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        gson.fromJson(json, StoreManifest::class.java)
    } catch (e: Exception) { null }

    /** Installed versionCode of an app, or null if not installed. */
    fun installedVersionCode(ctx: Context, packageId: String): Long? = try {
        val pi: PackageInfo = ctx.packageManager.getPackageInfo(packageId, 0)
        // Before API 28 only the int versionCode exists; it is widened to Long so comparisons with
        // the catalog stay uniform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) { null }

    fun states(ctx: Context, manifest: StoreManifest): List<AppState> =
        manifest.apps.map { AppState(it, installedVersionCode(ctx, it.id)) }

    /**
     * Download one app's APK to the app cache (reports percent 0–100) and
     * return the file, or null on failure.
     */
    fun downloadApk(ctx: Context, app: StoreApp, onProgress: (Int) -> Unit): File? = try {
        val dir = File(ctx.cacheDir, "apks").apply { mkdirs() }
        val out = File(dir, "${app.id}.apk")
        // A canonical parent other than the apks folder, as with an id holding a separator or
        // "..", throws here, and the catch returns null.
        require(out.canonicalFile.parentFile == dir.canonicalFile) { "APK path outside cache folder" }
        val conn = URL(app.apk).openConnection() as HttpURLConnection
        conn.connectTimeout = 20000; conn.readTimeout = 60000
        // The manifest size wins over Content-Length; if neither is positive, total is 1 and every
        // percent clamps to 100.
        val total = if (app.size > 0) app.size else conn.contentLengthLong.coerceAtLeast(1)
        conn.inputStream.use { input ->
            out.outputStream().use { output ->
                val buf = ByteArray(64 * 1024); var done = 0L
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    output.write(buf, 0, n); done += n
                    // The percent is computed in Long before narrowing, e.g. 524288 of 2097152
                    // bytes gives 25.
                    onProgress(((done * 100) / total).toInt().coerceIn(0, 100))
                }
            }
        }
        conn.disconnect(); out
    } catch (e: Exception) { null }

    /** Hand a downloaded APK to the system package installer. */
    fun launchInstaller(ctx: Context, apk: File) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-activity context start the installer; the read grant lets the
            // installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        ctx.startActivity(i)
    }

    /** True if the app can install APKs directly (Android 8+ permission). */
    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()
}
