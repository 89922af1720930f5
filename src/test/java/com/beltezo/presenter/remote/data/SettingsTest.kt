/*
 * Checks Settings against Robolectric's real SharedPreferences. Remembered servers are expected
 * most recent first, capped at ten, and re-remembering keeps a cached machine name. The old
 * single-server keys are expected to read as one remembered server named by its URL plus one cache
 * summary, and last_server_url must be removed once a new server is remembered.
 */
package com.beltezo.presenter.remote.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is the same file Settings reads, opened here so the legacy test can plant old-style
     * keys before Settings sees them.
     */
    private val prefs = context.getSharedPreferences("presenter_remote", Context.MODE_PRIVATE)
    private val settings = Settings(context)
    private fun server(n: Int, machine: String? = null) = RememberedServer("http://pc$n/", "PC $n", machine)

    @Test fun rememberAndForget() {
        settings.remember(server(1))
        settings.remember(server(2, "M2"))
        settings.remember(server(3))
        // Re-remembering moves to the front, keeping the cached machine name.
        settings.remember(server(2))
        assertEquals(listOf(server(2, "M2"), server(3), server(1)), settings.rememberedServers)
        settings.forget("http://pc3/")
        assertEquals(listOf(server(2, "M2"), server(1)), settings.rememberedServers)
        (4..12).forEach { settings.remember(server(it)) }
        // After the forget the list is [2, 1]. Nine more servers (4 to 12) go to the front and
        // only ten are kept, so 1, the oldest, drops out.
        assertEquals((12 downTo 4).map { server(it) } + server(2, "M2"), settings.rememberedServers)
    }

    @Test fun legacyKeysAreReadAndRetired() {
        // commit() writes synchronously, so the keys are already stored when rememberedServers is
        // read on the next line.
        prefs.edit().putString("last_server_url", "http://old/")
            .putString("cache_server_url", "http://old/").putString("cache_machine_name", "Old PC")
            .putLong("cache_updated_at", 7).putBoolean("cache_playlist_dirty", true).commit()
        assertEquals(listOf(RememberedServer("http://old/", "http://old/")), settings.rememberedServers)
        assertEquals(
            listOf(CacheSummary("pc:old pc", "http://old/", "http://old/", "Old PC", 7, true)),
            settings.cacheSummaries,
        )
        settings.remember(server(1))
        assertEquals(listOf(server(1), RememberedServer("http://old/", "http://old/")), settings.rememberedServers)
        assertFalse(prefs.contains("last_server_url"))
    }
}
