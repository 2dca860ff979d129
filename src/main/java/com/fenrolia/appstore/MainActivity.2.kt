package com.fenrolia.appstore

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private suspend fun refresh(
        error: MutableState<Boolean>,
        loading: MutableState<Boolean>,
        states: MutableState<List<AppState>>,
        selected: MutableState<AppState?>,
    ) {
        val m = withContext(Dispatchers.IO) { loadManifest() }
        // A failed load leaves the old list and selection in place.
        if (m == null) { error.value = true; loading.value = false; return }
        val list = withContext(Dispatchers.IO) { Store.states(this@MainActivity, m) }
        states.value = list
        // Swap the selection for the fresh entry with the same id, or clear it if that app is
        // gone.
        selected.value = selected.value?.let { cur -> list.firstOrNull { it.app.id == cur.app.id } }
        loading.value = false
    }

}
