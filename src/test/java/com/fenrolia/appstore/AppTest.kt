/*
 * Robolectric tests drive MainActivity through Compose and also run UpdateWorker directly, all
 * against StoreServer serving a manifest over HTTPS. Before each test, host starts the server,
 * runs the androidx-startup provider and installs Notas at 12 and Clima at 20 in the shadow
 * package manager. A test calls serve to point the server at a temporary manifest, which lets it
 * change versions, ids or APK names. launch waits for a given text and then drains the started
 * activities, so later assertions see only the intents the test itself triggers.
 */
package com.fenrolia.appstore

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StoreServer

// Installed: Notas current (12), Clima older (20 of 30), Radio not at all.
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The manifest is read from the working directory for every test instance, so tests can derive
     * variants from it with plain string replacement.
     */
    private val json = File("stubs/store/apps.json").readText()
    private lateinit var activity: MainActivity

    @Before fun host() {
        // StoreServer is a shared object, so resetting root here undoes a serve call made by an
        // earlier test. start returns early if a server is already running.
        StoreServer.root = File("stubs"); StoreServer.start()
        // Robolectric doesn't run this provider at process start, and it is how WorkManager gets
        // initialized for the app and the worker.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenrolia.appstore.androidx-startup")
        install("com.nimbo.notas", 12); install("com.nimbo.clima", 20)
    }

    private fun install(id: String, version: Long) =
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = id; longVersionCode = version })

    private fun serve(json: String) {
        // The new root is a fresh temporary directory holding store/apps.json, the same path the
        // stub root has under stubs.
        StoreServer.root = kotlin.io.path.createTempDirectory().toFile().also { File(it, "store").mkdir(); File(it, "store/apps.json").writeText(json) }
    }

    private fun launch(shown: String) {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitFor(shown)
        while (shadowOf(activity).nextStartedActivity != null) continue // the notification permission requests
    }

    /**
     * Polls for up to 10 s until some node contains the text, and fails with a timeout otherwise.
     */
    private fun waitFor(t: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun text(t: String) = ui.onNodeWithText(t, substring = true).assertExists()
    private fun click(t: String) = ui.onNodeWithText(t, substring = true).performClick()
    private fun refresh() = ui.onNodeWithContentDescription("Refrescar")
    /**
     * Takes the node's OnClick lambda instead of injecting a touch, so it can be called later; the
     * !! fails if the node has no click action.
     */
    private fun onClick(n: SemanticsNodeInteraction) = n.fetchSemanticsNode().config[SemanticsActions.OnClick].action!!

    // Taps refresh and a row at once, so the detail is open when the load ends.
    private fun refreshThenOpen(row: String) {
        val reload = onClick(refresh()); val open = onClick(ui.onNodeWithText(row, substring = true))
        // Both lambdas are looked up while the old list is on screen, then run back to back with
        // no UI frame in between.
        reload(); open()
    }

    @Test fun catalogShowsEachAppWithItsState() {
        launch("Notas")
        text("Tus notas, siempre a mano"); text("Instalada · v1.2")
        text("El tiempo de hoy y de la semana."); text("Actualización disponible")
        text("Emisoras en directo"); text("v0.5 · 1.1 MB")
    }

    @Test fun catalogWithoutStoreAsksToRefresh() {
        StoreServer.stop()
        launch("No se pudo conectar. Toca refrescar.")
    }

    @Test fun refreshKeepsListOnFailureAndFollowsChanges() {
        launch("Notas")
        // With the server down the refresh fails, and after a short wait Notas must still be
        // listed.
        StoreServer.stop(); refresh().performClick(); Thread.sleep(500); ui.waitForIdle(); text("Notas")
        // Moves Clima from versionCode 30 / 3.0 to 31 / 3.1 in the served manifest.
        StoreServer.start(); serve(json.replace("\"versionCode\": 30, \"versionName\": \"3.0\"", "\"versionCode\": 31, \"versionName\": \"3.1\""))
        refreshThenOpen("Clima")
        // v20 is the installed versionCode and v3.1 is the new versionName from the changed
        // manifest.
        waitFor("Tienes la v20 · nueva v3.1")
        ui.onNodeWithContentDescription("Atrás").performClick()
        // Replaces Clima's id and name together, and Tiempo must then appear once the reload ends.
        serve(json.replace("com.nimbo.clima\", \"name\": \"Clima", "com.nimbo.tiempo\", \"name\": \"Tiempo"))
        refreshThenOpen("Clima")
        waitFor("Tiempo")
    }

    @Test fun detailShowsChipsAndButtonAndGoesBack() {
        launch("Notas")
        // This lookup has no substring flag, so it matches the exact "1.2" chip and not "v1.2" or
        // "1.2 MB".
        click("Notas"); ui.onNodeWithText("1.2").assertExists(); text("VERSIÓN"); text("1.2 MB"); text("Sí"); text("Se guardan en el teléfono."); text("Reinstalar")
        ui.onNodeWithContentDescription("Atrás").performClick(); click("Clima"); text("Actualizar"); text("Tienes la v20 · nueva v3.0")
        // System back must close the detail just as the Atrás button does.
        ui.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        click("Radio"); text("No"); text("Instalar")
    }

    @Test fun installNeedsPermissionThenDownloadsAndOpensInstaller() {
        launch("Radio"); click("Radio"); click("Instalar")
        // Without install permission, the first tap only opens the unknown-sources settings for
        // this package and downloads nothing.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.fenrolia.appstore", settings.dataString)
        val apk = File(activity.cacheDir, "apks/com.nimbo.radio.apk")
        assertFalse(apk.exists())
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        click("Instalar")
        // Polls until an intent is queued; peek leaves it in place for the next line to pop.
        ui.waitUntil(10_000) { ui.waitForIdle(); shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is handed over as a content URI from the app's FileProvider with read
        // permission, because the installer can't read the app's private cacheDir.
        assertEquals("content://com.fenrolia.appstore.fileprovider/apks/com.nimbo.radio.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(File("stubs/store/radio.apk").readBytes(), apk.readBytes())
        // Radio never gets installed in the shadow package manager, so the button still reads
        // Instalar.
        text("Instalar")
    }

    @Test fun installOfUnservedApkStartsNothing() {
        // falta.apk doesn't exist under the new root, so the server answers 404.
        serve(json.replace("radio.apk", "falta.apk"))
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        launch("Radio"); click("Radio"); click("Instalar")
        Thread.sleep(1000); ui.waitForIdle()
        assertNull(shadowOf(activity).nextStartedActivity)
        text("Instalar")
        // An id containing a path segment gives null from downloadApk, and no file appears beside
        // the cache directory.
        assertNull(Store.downloadApk(ctx, StoreApp(id = "../fuera", apk = "https://apps.example/store/radio.apk")) {})
        assertFalse(File(ctx.cacheDir, "fuera.apk").exists())
    }

    @Test fun startSchedulesOneUpdateCheckAndAsksToNotify() {
        fun work() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("update-check").get().single()
        launch("Notas")
        val first = work().id
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The second launch must find the same work id, because the unique work is enqueued with
        // KEEP.
        ActivityScenario.launch(MainActivity::class.java)
        assertEquals(first, work().id)
    }

    private fun checkUpdates(): List<Notification> {
        // Calls doWork directly in runBlocking, outside WorkManager's scheduling, and requires
        // success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<UpdateWorker>(ctx).build().doWork() })
        return shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    }

    @Test fun updateCheckNotifiesAboutInstalledAppsWithUpdates() {
        val n = checkUpdates().single()
        // Only Clima has an installed code (20) below the store's (30); Notas is current and Radio
        // isn't installed.
        assertEquals("Clima", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun updateCheckWithNothingToUpdateOrNoStorePostsNothing() {
        // At 30 Clima matches the store, and with the server stopped the fetch fails; both cases
        // post nothing.
        install("com.nimbo.clima", 30)
        assertTrue(checkUpdates().isEmpty())
        StoreServer.stop()
        assertTrue(checkUpdates().isEmpty())
    }

    @Test fun stateSizeAndManifestRules() {
        // 2_097_151 bytes is one byte under 2 MiB; 2_097_151 / 1_048_576 ≈ 1.999999, which shows
        // as 2.0 MB with one decimal.
        val app = StoreApp(versionCode = 5, size = 2_097_151)
        // A null installed code means the app is not installed and has no update; 4 below 5 is an
        // update, while 5 and 6 are not.
        assertFalse(AppState(app, null).installed || AppState(app, null).hasUpdate)
        assertTrue(AppState(app, 4).installed && AppState(app, 4).hasUpdate)
        assertFalse(AppState(app, 5).hasUpdate || AppState(app, 6).hasUpdate)
        assertEquals("2.0 MB", app.sizeText); assertEquals("", StoreApp().sizeText)
        // Both an unparsable body and an unreachable server make fetchManifest return null rather
        // than throw.
        serve("no es json"); assertNull(Store.fetchManifest())
        StoreServer.stop(); assertNull(Store.fetchManifest())
    }
}
