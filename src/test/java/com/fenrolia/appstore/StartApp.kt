/*
 * Starts MainActivity under Robolectric with native graphics against StoreServer. It waits until
 * no indeterminate progress indicator remains, prints the whole semantics tree and writes the
 * drawn window to target/screen.png. The rule chain starts the server and the androidx-startup
 * provider before the compose rule launches the activity, and that order matters because the
 * activity starts during rule setup.
 */
package com.fenrolia.appstore

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import stubs.StoreServer

/** The app's start, not a test: MainActivity in Robolectric against the stub store; prints the screen and saves target/screen.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = createAndroidComposeRule<MainActivity>()

    // What Android does at process start and Robolectric doesn't: the androidx-startup provider.
    @get:Rule val host: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StoreServer.start()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenrolia.appstore.androidx-startup")
        }
    }).around(app)

    @Test fun start() {
        // Fails after 20 s if a spinner is still shown.
        app.waitUntil(20_000) { app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        Thread.sleep(3000); app.waitForIdle() // the icons load after the list
        println(app.onRoot().printToString(Int.MAX_VALUE))
        val view = app.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The window is drawn on the UI thread into an ARGB bitmap the size of the decor view.
        app.runOnUiThread { view.draw(Canvas(shot)) }
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
