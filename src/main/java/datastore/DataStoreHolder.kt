/*
 * Opens a Preferences DataStore called name for the given context and wraps it with blocking read
 * and edit helpers. A corrupt file is replaced by empty preferences, SharedPreferences with the
 * same name are migrated in, and the store runs its work in its own IO scope with a SupervisorJob.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

class DataStoreHolder(context: Context, name: String) {
    val store: DataStore<Preferences>
    val storeName: String = name
    private val threadLocalSession = ThreadLocal<Any?>()

    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
        name = name,
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        produceMigrations = { listOf(SharedPreferencesMigration(it, name)) },
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
    )

    init {
        store = context.dataStore
    }

    /**
     * Blocks the calling thread until store.edit has applied transform; exceptions thrown by
     * transform reach the caller.
     */
    fun editBlocking(transform: suspend (MutablePreferences) -> Unit) {
        val block: suspend CoroutineScope.() -> Unit = { store.edit(transform) }
        runBlocking(EmptyCoroutineContext, block)
    }

    /**
     * Reads only the first emitted snapshot; an absent key or a flow that emits nothing yields
     * defaultValue.
     */
    fun readBlocking(key: Preferences.Key<*>, defaultValue: Long?): Any? {
        val block: suspend CoroutineScope.() -> Any? = { store.data.firstOrNull()?.get(key) ?: defaultValue }
        return runBlocking(EmptyCoroutineContext, block)
    }
}
