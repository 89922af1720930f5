/*
 * Keeps the app's preferences in one private SharedPreferences file, with each property reading
 * its key on every get and writing it in its own edit on every set. The server list and the cache
 * summaries are stored as JSON lists through apiJson. When a JSON key is absent, their getters
 * build a one-entry list from older flat keys. Their setters write the JSON and delete those flat
 * keys, so the first write moves the data over for good. remember and forget read the whole server
 * list, change it and write it back.
 */
package com.beltezo.presenter.remote.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.builtins.ListSerializer

/**
 * Small preference store.
 */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("presenter_remote", Context.MODE_PRIVATE)

    /** Remembered servers, most recent first. Falls back to the legacy single-server entry. */
    var rememberedServers: List<RememberedServer>
        get() = prefs.getString(KEY_REMEMBERED, null)?.let {
            // If the stored JSON cannot be decoded, this gives an empty list and does not fall
            // back to the legacy keys, because the outer elvis only runs when the JSON string is
            // missing.
            runCatching { apiJson.decodeFromString(ListSerializer(RememberedServer.serializer()), it) }.getOrDefault(emptyList())
        } ?: prefs.getString(KEY_LAST_SERVER, null)
            ?.let { listOf(RememberedServer(it, prefs.getString(KEY_LAST_NAME, null) ?: it)) }
            ?: emptyList()
        /**
         * Only remember and forget assign this. Any write drops the legacy entry, so later reads
         * never fall back to it.
         */
        private set(value) {
            prefs.edit {
                putString(KEY_REMEMBERED, apiJson.encodeToString(ListSerializer(RememberedServer.serializer()), value))
                remove(KEY_LAST_SERVER); remove(KEY_LAST_NAME)   // migrated
            }
        }

    /** Remember a server as the most recently connected (keeps a cached machine name if this
     *  connect couldn't supply one). */
    fun remember(server: RememberedServer) {
        val current = rememberedServers
        // A connect with no machine name keeps the one cached for the same URL. For example,
        // reconnecting to URL A with null keeps "X" from A's old entry.
        val machine = server.machineName ?: current.find { it.url == server.url }?.machineName
        // The server goes to the front, and any older entry with the same URL is removed, so each
        // URL appears once.
        val updated = listOf(server.copy(machineName = machine)) + current.filterNot { it.url == server.url }
        // With 10 remembered servers and a new URL, the list holds 11 here, and the oldest (last)
        // entry is dropped.
        rememberedServers = updated.take(MAX_REMEMBERED)
    }

    /** Forget a previously remembered server. */
    fun forget(url: String) {
        // An unknown URL leaves the list unchanged, but it is still written back, which clears any
        // legacy keys.
        rememberedServers = rememberedServers.filterNot { it.url == url }
    }

    /** How often, in seconds, to refresh. Default 5. */
    var refreshSeconds: Int
        get() = prefs.getInt(KEY_REFRESH_SECONDS, DEFAULT_REFRESH_SECONDS)
        set(value) = prefs.edit { putInt(KEY_REFRESH_SECONDS, value) }

    var groupMediaByKey: Boolean
        get() = prefs.getBoolean(KEY_GROUP_MEDIA_BY_KEY, false)
        set(value) = prefs.edit { putBoolean(KEY_GROUP_MEDIA_BY_KEY, value) }

    /** Whether to share playlists. On by default. */
    var sharePlaylists: Boolean
        get() = prefs.getBoolean(KEY_SHARE_PLAYLISTS, true)
        set(value) = prefs.edit { putBoolean(KEY_SHARE_PLAYLISTS, value) }

    /** Whether to project offline. On by default. */
    var projectOffline: Boolean
        get() = prefs.getBoolean(KEY_PROJECT_OFFLINE, true)
        set(value) = prefs.edit { putBoolean(KEY_PROJECT_OFFLINE, value) }

    /** Whether the app checks for a newer release on launch. On by default. */
    var checkUpdatesOnStart: Boolean
        get() = prefs.getBoolean(KEY_CHECK_UPDATES, true)
        set(value) = prefs.edit { putBoolean(KEY_CHECK_UPDATES, value) }

    var lastUpdateCheck: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0)
        set(value) = prefs.edit { putLong(KEY_LAST_UPDATE_CHECK, value) }

    /** Release that was offered but put off, and when. */
    var putOffUpdate: Pair<String, Long>?
        get() = prefs.getString(KEY_PUT_OFF_VERSION, null)?.let { it to prefs.getLong(KEY_PUT_OFF_AT, 0) }
        set(value) = prefs.edit {
            // Null clears both keys. The getter then gives null, since it only checks the version
            // key; a missing time reads as 0.
            if (value == null) { remove(KEY_PUT_OFF_VERSION); remove(KEY_PUT_OFF_AT) }
            else {
                putString(KEY_PUT_OFF_VERSION, value.first); putLong(KEY_PUT_OFF_AT, value.second)
            }
        }

    /** Summaries of offline playlist caches. Falls back to the legacy single-cache entry. */
    var cacheSummaries: List<CacheSummary>
        get() = prefs.getString(KEY_CACHE_SUMMARIES, null)?.let {
            runCatching { apiJson.decodeFromString(ListSerializer(CacheSummary.serializer()), it) }.getOrDefault(emptyList())
        } ?: prefs.getString(KEY_CACHE_URL, null)?.let {
            // Builds the legacy single cache as one summary. The name falls back to the URL, and
            // the time and dirty flag default to 0 and false.
            listOf(CacheSummary(machineKey(prefs.getString(KEY_CACHE_MACHINE, null), it), it,
                prefs.getString(KEY_CACHE_NAME, null) ?: it, prefs.getString(KEY_CACHE_MACHINE, null),
                prefs.getLong(KEY_CACHE_TIME, 0), prefs.getBoolean(KEY_CACHE_DIRTY, false)))
        } ?: emptyList()
        set(value) = prefs.edit {
            putString(KEY_CACHE_SUMMARIES, apiJson.encodeToString(ListSerializer(CacheSummary.serializer()), value))
            // Writing removes all five legacy cache keys, so the fallback above no longer applies
            // once any list has been saved.
            listOf(KEY_CACHE_URL, KEY_CACHE_NAME, KEY_CACHE_MACHINE, KEY_CACHE_TIME, KEY_CACHE_DIRTY).forEach(::remove)
        }

    companion object {
        const val DEFAULT_REFRESH_SECONDS = 5
        val REFRESH_CHOICES = listOf(2, 3, 5, 10, 15, 30)
        private const val KEY_LAST_SERVER = "last_server_url"   // legacy single server (migrated)
        private const val KEY_LAST_NAME = "last_server_name"
        private const val KEY_REMEMBERED = "remembered_servers"
        /**
         * Applied in remember. Servers beyond this count are dropped from the end, where the least
         * recent ones sit.
         */
        private const val MAX_REMEMBERED = 10
        private const val KEY_REFRESH_SECONDS = "refresh_seconds"
        private const val KEY_GROUP_MEDIA_BY_KEY = "group_media_by_key"
        private const val KEY_SHARE_PLAYLISTS = "share_playlists"
        private const val KEY_PROJECT_OFFLINE = "project_offline"
        private const val KEY_CHECK_UPDATES = "check_updates_on_start"
        private const val KEY_LAST_UPDATE_CHECK = "last_update_check"
        private const val KEY_PUT_OFF_VERSION = "update_put_off_version"
        private const val KEY_PUT_OFF_AT = "update_put_off_at"
        private const val KEY_CACHE_SUMMARIES = "cache_summaries"
        private const val KEY_CACHE_URL = "cache_server_url"
        private const val KEY_CACHE_NAME = "cache_server_name"
        private const val KEY_CACHE_MACHINE = "cache_machine_name"
        private const val KEY_CACHE_TIME = "cache_updated_at"
        private const val KEY_CACHE_DIRTY = "cache_playlist_dirty"
    }
}
