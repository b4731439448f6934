/*
 * Decides whether the device runs as a recognised owner device or under a 72-hour trial, and
 * reports the outcome as a LicenseStatus. getLicenseStatus collects the Android ID, serial, model
 * and a hash of the signing certificate. It first asks the native library to validate them, then
 * falls back to substring matches on the ID and serial. For other devices, the first-launch time
 * is reconciled across SharedPreferences and two copies of a dot-file on external storage, and the
 * earliest value wins. A background thread may later move that time earlier from a server reply,
 * and the remaining time is recomputed on every call.
 */
package com.example.nodus.core.licensing

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

class DeviceLicensingManager(private val context: Context) {

    companion object {
        /**
         * 72 × 60 × 60 × 1000 = 259,200,000 ms; the L suffix keeps the product in Long arithmetic.
         */
        private const val TRIAL_DURATION_MS = 72 * 60 * 60 * 1000L // 72 Hours
        /**
         * Only this return code from verifyLicenseNative counts as a pass; any other value, or a
         * thrown error, does not.
         */
        private const val NATIVE_VALID = 1

        /**
         * Runs once during class initialisation, and a load failure is only logged, so a later
         * verifyLicenseNative call throws, which getLicenseStatus catches as a non-pass.
         */
        init {
            try {
                System.loadLibrary("native-lib")
            } catch (e: Throwable) {
                android.util.Log.e("Licensing", "Failed to load native-lib", e)
            }
        }
    }

    /**
     * Stores "first_launch_timestamp", where 0 means no time has been recorded yet.
     */
    private val prefs = context.getSharedPreferences("nodus_license_prefs", Context.MODE_PRIVATE)

    /**
     * Returns the lowercase hex SHA-256 of the first signer's certificate bytes (64 characters),
     * or an empty string when there is no signer or the lookup throws.
     */
    private fun getAppSignatureHash(): String {
        return try {
            // API 28 and later use signingInfo, while older releases use the deprecated signatures
            // field with its matching flag.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            }
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pInfo.signatures
            }
            if (signatures != null && signatures.isNotEmpty()) {
                val cert = signatures[0]
                val md = MessageDigest.getInstance("SHA-256")
                val publicKey = md.digest(cert.toByteArray())
                // Each byte becomes two hex digits, for example 0x0a becomes "0a".
                publicKey.joinToString("") { "%02x".format(it) }
            } else {
                ""
            }
        } catch (e: Exception) {
            android.util.Log.e("Licensing", "Error reading APK signature", e)
            ""
        }
    }

    private fun getOrSetPersistentFirstLaunch(now: Long): Long {
        val prefInstallTs = prefs.getLong("first_launch_timestamp", 0L)

        // Shared Storage file configuration (Documents / App External Files)
        val publicDocFile = java.io.File(
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS),
            ".vendor_nodus_trial.dat"
        )
        val appDataFile = java.io.File(
            context.getExternalFilesDir(null),
            ".vendor_nodus_trial.dat"
        )

        var fileInstallTs = 0L
        for (f in listOf(publicDocFile, appDataFile)) {
            try {
                if (f.exists()) {
                    // Missing or non-numeric content reads as 0 and is treated as absent.
                    val lines = f.readText().trim().toLongOrNull() ?: 0L
                    if (lines > 0L) {
                        // Keeps the smallest positive timestamp found in either file.
                        if (fileInstallTs == 0L || lines < fileInstallTs) {
                            fileInstallTs = lines
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore storage read exceptions
            }
        }

        // The preference is written only when it was 0, so a stored preference later than the file
        // value stays as it is while the earlier value is returned.
        var finalInstallTs = prefInstallTs
        if (finalInstallTs == 0L && fileInstallTs != 0L) {
            finalInstallTs = fileInstallTs
            prefs.edit().putLong("first_launch_timestamp", finalInstallTs).apply()
        } else if (finalInstallTs != 0L && fileInstallTs == 0L) {
            fileInstallTs = finalInstallTs
        } else if (finalInstallTs == 0L && fileInstallTs == 0L) {
            finalInstallTs = now
            fileInstallTs = now
            prefs.edit().putLong("first_launch_timestamp", finalInstallTs).apply()
        }

        // With prefs = 1000 and file = 800, both are positive and 800 is saved and returned; once
        // both are 0, the previous branch has already set both to now.
        val timestampToSave = if (finalInstallTs > 0L && fileInstallTs > 0L) {
            minOf(finalInstallTs, fileInstallTs)
        } else {
            maxOf(finalInstallTs, fileInstallTs)
        }

        // Rewrites both files on every call so that a deleted copy is recreated; write failures,
        // such as having no access to the public folder, are ignored.
        for (f in listOf(publicDocFile, appDataFile)) {
            try {
                f.parentFile?.mkdirs()
                f.writeText(timestampToSave.toString())
            } catch (e: Exception) {
                // Ignore storage write exceptions
            }
        }

        return timestampToSave
    }

    /**
     * Runs on a new thread without waiting, so the current getLicenseStatus result never reflects
     * the server reply, and only later calls do.
     */
    private fun syncTrialWithServerAsync(androidId: String, currentLocalLaunch: Long) {
        // A blank ID sends nothing.
        if (androidId.isBlank()) return
        Thread {
            try {
                val trialApiUrl = "https://nodus.example/api/trial_check.php"
                val url = java.net.URL(trialApiUrl)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                val jsonPayload = org.json.JSONObject().put("device_id", androidId).toString()
                conn.outputStream.use { os: java.io.OutputStream ->
                    os.write(jsonPayload.toByteArray(Charsets.UTF_8))
                }

                // Only an HTTP 200 whose JSON has status "ok" and a positive first_seen_ms leads
                // to any change.
                if (conn.responseCode == 200) {
                    val responseStr = conn.inputStream.bufferedReader().use { reader: java.io.BufferedReader -> reader.readText() }
                    val json = org.json.JSONObject(responseStr)
                    if (json.optString("status") == "ok") {
                        val serverFirstSeen = json.optLong("first_seen_ms", 0L)
                        if (serverFirstSeen > 0L) {
                            // Keep the earlier of the local and the server timestamp
                            if (currentLocalLaunch == 0L || serverFirstSeen < currentLocalLaunch) {
                                android.util.Log.i("Licensing", "Restored trial timestamp from server: $serverFirstSeen")
                                prefs.edit().putLong("first_launch_timestamp", serverFirstSeen).apply()

                                // Sync restored timestamp to local files
                                val publicDocFile = java.io.File(
                                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS),
                                    ".vendor_nodus_trial.dat"
                                )
                                val appDataFile = java.io.File(
                                    context.getExternalFilesDir(null),
                                    ".vendor_nodus_trial.dat"
                                )
                                // Write errors here are not caught for each file, so a failure
                                // ends the sync through the outer catch.
                                for (f in listOf(publicDocFile, appDataFile)) {
                                    f.parentFile?.mkdirs()
                                    f.writeText(serverFirstSeen.toString())
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore background network sync exceptions
            }
        }.start()
    }

    /**
     * Reads device identifiers, returns an owner result if they pass, and otherwise computes the
     * trial window from the persisted first-launch time.
     */
    fun getLicenseStatus(): LicenseStatus {
        val rawId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val androidId = rawId.lowercase()
        val serial = try {
            @Suppress("DEPRECATION")
            Build.SERIAL?.lowercase() ?: ""
        } catch (e: Exception) {
            ""
        }
        val model = Build.MODEL ?: ""
        val apkHash = getAppSignatureHash()

        var isWhitelistedNative = false
        try {
            val valid = verifyLicenseNative(androidId, serial, model, apkHash)
            if (valid == NATIVE_VALID) {
                isWhitelistedNative = true
            }
        } catch (e: Throwable) {
            isWhitelistedNative = false
        }

        // Owner devices are recognised by the native check or by android id / serial
        val isWhitelisted = isWhitelistedNative ||
                androidId.contains("OWNER_ANDROID_ID_1", ignoreCase = true) ||
                androidId.contains("OWNER_ANDROID_ID_2", ignoreCase = true) ||
                serial.contains("OWNER_SERIAL", ignoreCase = true)

        if (isWhitelisted) {
            // Owners get 999 as the value for both remaining fields, and deviceId falls back to
            // the serial when ANDROID_ID is empty.
            return LicenseStatus(
                isWhitelistedOwner = true,
                isTrialActive = false,
                isTrialExpired = false,
                daysRemaining = 999,
                hoursRemaining = 999,
                deviceId = androidId.ifEmpty { serial }
            )
        }

        // Calculate Trial Limit (72 Hours)
        val now = System.currentTimeMillis()
        val firstLaunchTs = getOrSetPersistentFirstLaunch(now)

        // Sync/Recovery in the background
        syncTrialWithServerAsync(androidId, firstLaunchTs)

        val msSinceFirst = now - firstLaunchTs
        val msLeft = TRIAL_DURATION_MS - msSinceFirst
        val expired = msLeft <= 0L
        
        // If first launch was 10 h ago, msLeft covers 62 h, which gives daysLeft 2 and
        // hoursRemainder 14; a negative msLeft clamps to 0 h.
        val totalHoursLeft = (msLeft / (60 * 60 * 1000L)).coerceAtLeast(0L).toInt()
        val daysLeft = totalHoursLeft / 24
        val hoursRemainder = totalHoursLeft % 24

        return LicenseStatus(
            isWhitelistedOwner = false,
            isTrialActive = !expired,
            isTrialExpired = expired,
            daysRemaining = daysLeft,
            hoursRemaining = hoursRemainder,
            deviceId = androidId
        )
    }

    /**
     * Implemented in native-lib through JNI, and it returns NATIVE_VALID when the device passes.
     */
    private external fun verifyLicenseNative(androidId: String, serial: String, model: String, signatureHash: String): Int
}
