/*
 * Runs the store as a Compose UI with a catalog list and a detail page for one app, switched by an
 * animated transition. Root owns all UI state: the app list, the loading and error flags, the open
 * entry and a map of download percents. It passes read-only slices and callbacks down to Catalog,
 * AppRow and Detail. A refresh fetches the manifest and installed versions through Store on the IO
 * dispatcher and writes the results back on the main thread. An install checks the unknown-sources
 * grant, downloads the APK with progress into the shared map, then hands the file to the system
 * installer.
 */
package com.fenrolia.appstore

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Theme palette.
private val BG = Color(0xFF0A0A0A)
private val BG2 = Color(0xFF111111)
/**
 * CARD backs catalog rows; CARD2 backs chips, icon placeholders and the reinstall button.
 */
private val CARD = Color(0xFF161616)
private val CARD2 = Color(0xFF1E1E1E)
/**
 * Button text turns black only when the container equals CYAN, so Detail's colour test depends on
 * this exact value.
 */
private val CYAN = Color(0xFF00D4FF)
private val GREEN = Color(0xFF00FF88)
private val TXT = Color.White
private val TXT2 = Color(0xFF9AA0A6)

/**
 * Holds no fields; all screen state lives in Root's remembered values.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including recreation after a configuration change, before the
        // permission request and the UI.
        UpdateWorker.schedule(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // The launcher is registered in onCreate, before the activity starts, and its result
            // is ignored. The notification permission is only requested at runtime on API 33 and
            // above.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        // State is held with remember, not rememberSaveable, so a recreated activity starts empty
        // and reloads the catalog.
        setContent { Root() }
    }

    // Runs on the caller's coroutine, which is lifecycleScope on the main thread, so the callbacks
    // update Compose state there; only the two Store calls move to the IO dispatcher.
    private suspend fun loadApps(
        states: List<AppState>,
        loading: (Boolean) -> Unit,
        error: (Boolean) -> Unit,
        loaded: (List<AppState>) -> Unit,
    ) {
        // Any network or parse failure arrives here as null rather than as an exception.
        val m = withContext(Dispatchers.IO) { Store.fetchManifest() }
        // A failed load leaves the old list and selection in place.
        if (m == null) { error(true); loading(false); return }
        // One package-manager lookup per app, so the installed and update flags reflect the device
        // at refresh time.
        val list = withContext(Dispatchers.IO) { Store.states(this@MainActivity, m) }
        // error is not reset here; refresh clears it before the load begins.
        loaded(list)
        loading(false)
    }

    // Downloads off the main thread with each percent handed to the main thread, ends the
    // download whether or not it succeeded, then opens the installer on the file.
    private suspend fun installApp(app: StoreApp, progress: (Int) -> Unit, done: () -> Unit) {
        // downloadApk calls onProgress on the IO thread for every chunk read, so each percent is
        // posted to the main thread before it touches state.
        val apk = withContext(Dispatchers.IO) { Store.downloadApk(this@MainActivity, app) { runOnUiThread { progress(it) } } }
        // Called before the installer opens, so the progress bar gives way to the button again
        // even when the download failed.
        done()
        // A null file ends silently; no error is shown to the user.
        if (apk != null) Store.launchInstaller(this, apk)
    }

    @Composable
    private fun Root() {
        // Latest loaded list; it stays in place during a reload so the catalog does not fall back
        // to the spinner.
        var apps by remember { mutableStateOf<List<AppState>>(emptyList()) }
        // Starts true so the first frame shows the spinner before LaunchedEffect triggers refresh.
        var loading by remember { mutableStateOf(true) }
        var error by remember { mutableStateOf(false) }
        // null shows the catalog; a value is the detail entry and the target state that drives
        // AnimatedContent.
        var open by remember { mutableStateOf<AppState?>(null) }
        // Replaced rather than mutated, so each + or - assignment creates a new map that Compose
        // sees as a change.
        var downloading by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
        // After a reload, the open detail screen is pointed at the fresh entry with the same id,
        // so its installed and update state stays current. If that id is no longer in the list, it
        // becomes null and the catalog shows again.
        fun refresh() { loading = true; error = false; lifecycleScope.launch { loadApps(apps, { loading = it }, { error = it }) { apps = it; if (open != null) open = it.firstOrNull { s -> s.app.id == open!!.app.id } } } }
        // Called from both screens with the StoreApp; only its id is used to track the download.
        fun install(a: StoreApp) {
            // Without permission to install unknown apps, this opens the system setting for this
            // package and returns. Nothing is downloaded, so the user has to tap install again
            // after granting it.
            if (!Store.canInstall(this)) { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))); return }
            // A key in the downloading map means a download is under way; its value is the
            // percent. Each progress callback overwrites the entry and the finish callback removes
            // it. Catalog rows and the detail screen both read this map.
            lifecycleScope.launch { installApp(a, { downloading = downloading + (a.id to it) }, { downloading = downloading - a.id }) }
        }
        // Runs once when Root is first composed.
        LaunchedEffect(Unit) { refresh() }
        // The BG fill sits behind AnimatedContent, so the area uncovered while the screens slide
        // stays dark.
        Box(Modifier.fillMaxSize().background(BG)) {
            // Opening a detail slides it in from the right while the catalog drifts a third of the
            // width left. Going back reverses both directions.
            AnimatedContent(open, transitionSpec = {
                if (targetState != null) (slideInHorizontally { it } + fadeIn()) togetherWith (slideOutHorizontally { -it / 3 } + fadeOut())
                else (slideInHorizontally { -it / 3 } + fadeIn()) togetherWith (slideOutHorizontally { it } + fadeOut())
            }, label = "nav") { o ->
                if (o == null) Catalog(apps, loading, error, downloading, { refresh() }, { open = it }, { install(it) })
                else { BackHandler { open = null }; Detail(o, downloading[o.app.id], { open = null }, { install(it) }) }
            }
        }
    }

    // Renders from its parameters alone and reports taps through the callbacks; Root decides what
    // they change.
    @Composable
    private fun Catalog(apps: List<AppState>, loading: Boolean, error: Boolean, downloading: Map<String, Int>,
        onRefresh: () -> Unit, onOpen: (AppState) -> Unit, onInstall: (StoreApp) -> Unit) {
        Column(Modifier.fillMaxSize()) {
            // Header strip: the title column takes the spare width, which pushes the refresh icon
            // to the right edge.
            Row(Modifier.fillMaxWidth().background(BG2).padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row { Text("Nimbo ", color = TXT, fontWeight = FontWeight.ExtraBold, fontSize = 21.sp); Text("App Store", color = CYAN, fontWeight = FontWeight.ExtraBold, fontSize = 21.sp) }
                    Text("Apps oficiales de Nimbo", color = TXT2, fontSize = 12.sp)
                }
                // The only manual retry, and the way out of the error text below.
                Icon(Icons.Default.Refresh, "Refrescar", Modifier.size(30.dp).clickable(onClick = onRefresh), tint = CYAN)
            }
            when {
                // The spinner and the error text show only while the list is empty. A refresh over
                // an existing list keeps the list visible, and loading is checked before error.
                loading && apps.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = CYAN) }
                // Reached only when not loading, so a failed first load replaces the spinner with
                // this message.
                error && apps.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("No se pudo conectar. Toca refrescar.", color = TXT2) }
                else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Rows are keyed by app id so their state follows the app when the list is
                    // replaced.
                    items(apps.size, key = { apps[it].app.id }) { i -> val s = apps[i]; AppRow(s, downloading[s.app.id]) { onOpen(s) } }
                }
            }
        }
    }

    // dl is the download percent for this app, or null when no download is running.
    @Composable
    private fun AppRow(st: AppState, dl: Int?, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CARD).clickable(onClick = onClick).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // 56 dp icon with the default 14 dp corner radius.
            AppIcon(st.app.icon, 56.dp)
            Column(Modifier.weight(1f)) {
                Text(st.app.name, color = TXT, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // With no tagline, the first line of the description stands in, cut to one line.
                Text(st.app.tagline.ifEmpty { st.app.desc.substringBefore("\n") }, color = TXT2, fontSize = 12.5.sp, maxLines = 1)
                // An active download outranks an available update, which outranks the installed
                // state.
                Text(when {
                    // For example, dl = 45 shows as 45%, even when the app also has an update.
                    dl != null -> "Descargando… $dl%"
                    st.hasUpdate -> "Actualización disponible"
                    st.installed -> "Instalada · v${st.app.versionName}"
                    else -> "v${st.app.versionName} · ${st.app.sizeText}"
                }, color = if (st.hasUpdate) CYAN else Color(0xFF666666), fontSize = 11.sp)
            }
            // The check mark is shown only when the app is installed and has no pending update.
            if (st.installed && !st.hasUpdate) Icon(Icons.Default.CheckCircle, null, Modifier.size(20.dp), tint = GREEN)
            // The trailing arrow is decorative; the whole row handles the click.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(24.dp), tint = Color(0xFF555555))
        }
    }

    // Scrolls as one column: header, icon block, chips, description and the install area.
    @Composable
    private fun Detail(st: AppState, dl: Int?, onBack: () -> Unit, onInstall: (StoreApp) -> Unit) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth().background(BG2).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", Modifier.size(26.dp).clickable(onClick = onBack), tint = TXT)
                Spacer(Modifier.width(12.dp)); Text(st.app.name, color = TXT, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            }
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    AppIcon(st.app.icon, 84.dp, 20.dp)
                    Column { Text(st.app.name, color = TXT, fontWeight = FontWeight.ExtraBold, fontSize = 23.sp); Text("Nimbo", color = CYAN, fontSize = 13.sp) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The version and size chips fall back to a dash when their text is empty,
                    // e.g. for a zero size.
                    Chip(st.app.versionName, "Versión"); Chip(st.app.sizeText, "Tamaño"); Chip(if (st.installed) "Sí" else "No", "Instalada")
                }
                Text(st.app.desc, color = Color(0xFFC9CDD2), fontSize = 14.sp, lineHeight = 21.sp)
                // While downloading, the progress bar replaces the button, so this screen cannot
                // start a second download of the same app.
                if (dl != null) {
                    // The percent is scaled to the 0 to 1 range the indicator takes, e.g. 45
                    // becomes 0.45.
                    LinearProgressIndicator(progress = { dl / 100f }, modifier = Modifier.fillMaxWidth(), color = CYAN, trackColor = Color(0xFF333333))
                    Text("Descargando… $dl%", color = TXT2, fontSize = 12.sp)
                } else {
                    // Pairs the label with the button colour; the order mirrors AppRow, with
                    // update checked before installed.
                    val (label, color) = when {
                        // Reinstall gets the muted card colour. Text is black on cyan buttons and
                        // light on the muted one.
                        st.hasUpdate -> "Actualizar" to CYAN; st.installed -> "Reinstalar" to CARD2; else -> "Instalar" to CYAN
                    }
                    // All three labels call the same install path; Reinstalar downloads and
                    // installs the current catalog version.
                    Button(onClick = { onInstall(st.app) }, modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(
                            containerColor = color, contentColor = if (color == CYAN) Color.Black else TXT)) { Text(label) }
                    // Mixes the installed versionCode with the catalog versionName, e.g. code 12
                    // and name "1.3" read "Tienes la v12 · nueva v1.3".
                    if (st.hasUpdate) Text("Tienes la v${st.installedVersionCode} · nueva v${st.app.versionName}", color = TXT2, fontSize = 12.sp)
                }
            }
        }
    }

    // Small two-line badge with the value above its uppercased caption.
    @Composable private fun Chip(value: String, label: String) {
        Column(Modifier.clip(RoundedCornerShape(12.dp)).background(CARD2).padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // An empty value shows a dash so the chip keeps its height.
            Text(value.ifEmpty { "—" }, color = TXT, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(label.uppercase(), color = TXT2, fontSize = 9.5.sp)
        }
    }

    // dim sets both width and height; the radius defaults to 14 dp, and Detail passes 20 dp for
    // its larger icon.
    @Composable private fun AppIcon(url: String, dim: androidx.compose.ui.unit.Dp, radius: androidx.compose.ui.unit.Dp = 14.dp) {
        // clip comes before background, so the placeholder fill and the loaded image share the
        // rounded corners.
        Box(Modifier.size(dim).clip(RoundedCornerShape(radius)).background(CARD2)) {
            // With an empty url only the rounded placeholder background is drawn.
            if (url.isNotEmpty()) coil.compose.AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
    }
}
