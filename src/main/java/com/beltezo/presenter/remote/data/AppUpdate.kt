package com.beltezo.presenter.remote.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Decisions and plumbing for the in-app update feature: version ordering,
 * the periodic-check timer, and signing-certificate matching.
 */
object AppUpdate {
    /** The download page, anchored at the Android remote section. */
    const val DOWNLOAD_PAGE_LINK = "https://updates.example/download.html#androidremote"

    /** The site root; [DOWNLOAD_PAGE] and [APK] are relative to it. */
    const val SITE = "https://updates.example/"
    const val DOWNLOAD_PAGE = "download.html"
    const val APK = "updates/WP10-Remote.apk"

    /** Automatic re-checks throttle to at most one per 12 hours. */
    const val CHECK_INTERVAL = 12 * 60 * 60 * 1000L

    /** "No thanks" delays the same version for a week before re-prompting. */
    const val PUT_OFF_FOR = 7L * 24 * 60 * 60 * 1000L

    // Captures the dotted version that follows "Android remote" on the page.
    private val versionOnPage = Regex("""Android remote\s+(\d+(?:\.\d+)*)""")

    /**
     * The latest Android Remote version advertised by [html], or null when the
     * page has no "androidremote" block (or its version can't be read). The
     * search starts at the block's id attribute so that text elsewhere on the
     * page isn't matched.
     */
    fun latestVersionOnPage(html: String): String? {
        // With no "androidremote" id the regex is never run, so a version elsewhere on the page is
        // never returned.
        val blockStart = html.indexOf("id=\"androidremote\"").takeIf { it >= 0 } ?: return null
        return versionOnPage.find(html, startIndex = blockStart)?.groupValues?.get(1)
    }

    /**
     * True when [latest] is a numerically newer dotted version than [installed],
     * comparing component-by-component (missing components count as 0, non-numeric
     * suffixes are ignored) so "3.2.10" correctly outranks "3.2.9" and a shorter
     * equal prefix ("3.2") isn't newer than "3.2.0".
     */
    fun isNewer(latest: String, installed: String): Boolean {
        val a = numbers(latest)
        val b = numbers(installed)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // The first differing component decides: [3,2,10] vs [3,2,9] is newer at index 2
            // because 10 > 9.
            if (x != y) return x > y
        }
        // Every component was equal after zero-padding, e.g. "3.2" vs "3.2.0", so this isn't
        // newer.
        return false
    }

    /**
     * Whether an available update should be shown on app start. Shown when it's
     * newer than what's installed and either nothing has been put off or the
     * version that's on offer is a different one than was put off. A version
     * that WAS put off stays suppressed until [PUT_OFF_FOR] has passed since it
     * was put off; a [putOff] time that's in the future (device clock moved back)
     * re-prompts immediately rather than suppressing forever.
     */
    fun shouldOfferOnStart(
        latest: String,
        installed: String,
        putOff: Pair<String, Long>?,
        now: Long
    ): Boolean {
        if (!isNewer(latest, installed)) return false
        if (putOff == null) return true
        val (putOffVersion, putOffTime) = putOff
        if (putOffVersion != latest) return true
        // For example, a version put off on day 0 is offered again from day 7 onward.
        return now - putOffTime >= PUT_OFF_FOR || now < putOffTime
    }

    /**
     * Only each component's leading digits count: "3.2b" gives [3,2], "3.x" gives [3,0], and ""
     * gives [0].
     */
    private fun numbers(version: String): List<Int> =
        version.trim().split('.').map { component ->
            component.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }

    /** The installed version name and integer version code of THIS app. */
    fun installedVersion(context: Context): Pair<String, Long> {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName is shown as "?"; the version code is always returned as a Long.
        return (info.versionName ?: "?") to PackageInfoCompat.getLongVersionCode(info)
    }

    /**
     * An OkHttp client bound to the active network's socket factory and DNS,
     * when there is an active network.
     */
    fun internetClient(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
        val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork
        // With no active network, the client keeps OkHttp's default socket factory and system DNS.
        if (network != null) {
            builder.socketFactory(network.socketFactory)
            builder.dns(object : Dns {
                // Names resolve on the same network the sockets are bound to, so lookup and
                // connection can't go out over different networks.
                override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
            })
        }
        return builder.build()
    }

    /** Where the downloaded APK is staged (served to the installer via FileProvider). */
    fun apkFile(context: Context): File =
        File(File(context.cacheDir, "updates"), "WP10-Remote.apk")

    /** The outcome of [checkDownloaded] — only a [Installable] APK is safe to install. */
    sealed interface Downloaded {
        /** Same package, newer build, same signer — safe to hand to the installer. */
        data class Installable(val version: String) : Downloaded

        /** Not this app, or not a newer build. */
        data object NotNewer : Downloaded

        /** A newer build of this app signed by a different certificate. Never installed. */
        data object OtherSignature : Downloaded
    }

    /**
     * Inspect a just-downloaded [apk] before it's offered to the installer:
     *  - same package name as this app and a strictly higher build number than
     *    the installed one (the version name is just shown in prompts); and
     *  - same signing certificate as the installed app, which requires both
     *    to be readable (see [sameSigner]).
     */
    fun checkDownloaded(context: Context, apk: File): Downloaded {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flags = (if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else 0) or
            PackageManager.GET_SIGNATURES
        // An archive the package manager can't parse is reported as NotNewer, not as an error.
        val info = pm.getPackageArchiveInfo(apk.path, flags) ?: return Downloaded.NotNewer
        if (info.packageName != context.packageName) return Downloaded.NotNewer
        // The installed package is read with the same flags as the archive, so both sides of the
        // signer comparison come from the same source.
        val installed = pm.getPackageInfo(context.packageName, flags)
        if (PackageInfoCompat.getLongVersionCode(info) <=
            PackageInfoCompat.getLongVersionCode(installed)
        ) return Downloaded.NotNewer
        if (!sameSigner(signatures(info), signatures(installed))) return Downloaded.OtherSignature
        return Downloaded.Installable(info.versionName ?: "?")
    }

    /**
     * Whether a newer APK's signer set matches the installed app's. If EITHER
     * side reads as empty there's nothing to compare, so it isn't a match. Only
     * two readable, equal sets are treated as the same signer.
     */
    fun sameSigner(downloaded: Set<String>, installed: Set<String>): Boolean =
        downloaded.isNotEmpty() && installed.isNotEmpty() && downloaded == installed

    /** The signing-certificate set of [info] (v2+ `apkContentsSigners`, else legacy). */
    private fun signatures(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= 28) {
            // On API 28+, an empty or absent apkContentsSigners falls back to the legacy
            // signatures array, so a missing signingInfo doesn't by itself read as "no signer".
            info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() } ?: info.signatures
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: emptyArray()
        // As a set, signer order and duplicates don't matter; two APKs with the same certificates
        // in a different order still compare equal.
        return signers.map { it.toCharsString() }.toSet()
    }

    /** True when this app is allowed to install packages. */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** A system screen where "allow installs from this source" is granted. */
    fun allowInstallsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /** Hands [apk] to the system package installer via our FileProvider. */
    fun installIntent(context: Context, apk: File): Intent {
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the file's directory.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".updates",
            apk
        )
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * A re-check is due when auto-check is on AND at least [CHECK_INTERVAL] has
     * passed since [lastCheck] — a clock set backwards re-checks immediately
     * rather than suppressing forever.
     */
    fun shouldCheckOnStart(enabled: Boolean, lastCheck: Long, now: Long): Boolean =
        enabled && (now - lastCheck >= CHECK_INTERVAL || now < lastCheck)
}
