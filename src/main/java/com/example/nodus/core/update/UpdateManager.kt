/*
 * Checks a JSON version file, streams the APK into the cache directory with progress updates, and
 * passes it to the system package installer through a FileProvider URI. The steps run in order:
 * checkForUpdates yields apkUrl, downloadApkStream's last state carries downloadedFile, and
 * installApk opens that file. The "nodus_update" preferences are shared state: dismissVersion
 * writes the dismissed code and checkForUpdates reads it. Every HTTP request goes through open,
 * which turns any response other than 200 into an IOException.
 */
package com.example.nodus.core.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.nodus.BuildConfig
import com.example.nodus.NodusSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the update server's version file, downloads the APK into the cache dir and hands it to the
 * package installer. The version file's address is NodusSettings.updateUrl.
 */
class UpdateManager(private val context: Context) {
    /**
     * Stores only the dismissed version code; the read in checkForUpdates defaults to 0 when
     * nothing was dismissed.
     */
    private val prefs = context.getSharedPreferences("nodus_update", Context.MODE_PRIVATE)

    /**
     * A newer versionCode is an update unless an automatic check meets the version the user
     * dismissed. Any failure (server down, bad JSON) means no update.
     */
    suspend fun checkForUpdates(isManual: Boolean): AppUpdateInfo = withContext(Dispatchers.IO) {
        try {
            // A new NodusSettings is built on each check, and its getter reads the preference at
            // that moment, so a changed address applies to the next check.
            val versionUrl = URL(NodusSettings(context).updateUrl)
            // The whole body is read as text before parsing; a missing versionCode or apkUrl
            // throws and ends in the catch, while versionName and releaseNotes are read as
            // optional fields.
            val json = JSONObject(open(versionUrl).inputStream.bufferedReader().use { it.readText() })
            val code = json.getInt("versionCode")
            val dismissed = prefs.getInt("dismissed_version_code", 0)
            // Example: remote 12, installed 11, dismissed 12 gives no update on an automatic check
            // but an update on a manual one.
            AppUpdateInfo(
                isUpdateAvailable = code > BuildConfig.VERSION_CODE && (isManual || code != dismissed),
                remoteVersionName = json.optString("versionName"),
                remoteVersionCode = code,
                // A relative apkUrl is resolved against the version file's address.
                apkUrl = URL(versionUrl, json.getString("apkUrl")).toString(),
                releaseNotes = json.optString("releaseNotes")
            )
        } catch (e: Exception) {
            // Only the flag is set here; the other fields keep their defaults.
            AppUpdateInfo(isUpdateAvailable = false)
        }
    }

    /**
     * Emits a start state, one state per buffer written and a final state with the file; any
     * exception becomes a single error state, and flowOn keeps the network and file work on IO.
     */
    fun downloadApkStream(url: String): Flow<DownloadProgressState> = flow {
        emit(DownloadProgressState(isDownloading = true))
        val conn = open(URL(url))
        // contentLengthLong is -1 when the server sends no length, and percent then stays 0.
        val total = conn.contentLengthLong
        // Always the same file name, so each download overwrites the last one.
        val apk = File(context.cacheDir, "nodus-update.apk")
        var done = 0L
        conn.inputStream.use { input ->
            apk.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    // Long arithmetic before the division; example: 4096 of 8192 bytes gives 50.
                    val percent = if (total > 0) (done * 100 / total).toInt() else 0
                    emit(DownloadProgressState(true, percent, done, total))
                }
            }
        }
        // Reports 100 even when the length was unknown, and hands over the file for installApk.
        emit(DownloadProgressState(false, 100, done, total, downloadedFile = apk))
    }.catch { e ->
        emit(DownloadProgressState(errorMessage = e.message ?: e.toString()))
    }.flowOn(Dispatchers.IO)

    fun dismissVersion(versionCode: Int) {
        prefs.edit().putInt("dismissed_version_code", versionCode).apply()
    }

    fun installApk(file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK is added so an
            // Activity is not required to start it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Both timeouts are 4000 ms; reading responseCode performs the request, so a failing status
     * throws here before any body is read.
     */
    private fun open(url: URL): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        if (conn.responseCode != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP ${conn.responseCode}")
        return conn
    }
}
