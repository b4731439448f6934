/*
 * Exercises the app's update flow under Robolectric against a local UpdateServerStub: the
 * automatic and manual version checks, a dismissal that lasts across launches, toasts in both UI
 * languages, the APK download, and the changelog and licence dialogs. Each test points the
 * "update_url" setting at one of the stub's files, either through startApp or directly in the
 * "nodus_settings" preferences. It then either clicks through the Compose UI or calls
 * UpdateManager and runApkDownload itself. JUnit builds a new instance for each test, so every
 * test gets its own stub, which is stopped afterwards.
 */
package com.example.nodus

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.nodus.core.update.DownloadProgressState
import com.example.nodus.core.update.UpdateManager
import com.example.nodus.stubs.ShadowEcmDeviceConnection
import com.example.nodus.stubs.ShadowUsbPermissionDialog
import com.example.nodus.stubs.UpdateServerStub
import com.example.nodus.ui.dashboard.runApkDownload
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEcmDeviceConnection::class, ShadowUsbPermissionDialog::class])
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The stub binds port 0, so the system picks a free port and every URL must come from
     * server.url.
     */
    private val server = UpdateServerStub()

    /**
     * stop(0) frees the port and server thread at once after each test.
     */
    @After
    fun stopServer() = server.close()

    @Test
    fun newerVersionOffersItselfUntilDismissedButTheManualCheckStillFindsIt() {
        // use closes the first launch before the second starts, so the dismissal must carry over a
        // restart.
        startApp(updateUrl = server.url("version.json")).use {
            rule.waitForText("Update verfügbar: 2.9.0")
            rule.onNodeWithText("Neue Version mit verbesserter LLDP-Erkennung.").assertExists()
            rule.onNodeWithContentDescription("Schließen").performClick()
            rule.onNodeWithText("Update verfügbar: 2.9.0").assertDoesNotExist()
        }
        startApp(updateUrl = server.url("version.json"))
        // Advances virtual time by one second for any automatic check, and the dismissed banner
        // must still stay hidden.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Update verfügbar: 2.9.0").assertDoesNotExist()
        // The manual check must show the update even though it was dismissed.
        rule.onNodeWithContentDescription("Nach Updates suchen").performClick()
        rule.waitForText("Update verfügbar: 2.9.0")
    }

    @Test
    fun manualCheckWithoutNewerVersionToastsInTheUiLanguage() {
        startApp(updateUrl = server.url("version-current.json"))
        rule.onNodeWithContentDescription("Nach Updates suchen").performClick()
        // The toast appears asynchronously, so the check is polled rather than asserted once.
        rule.eventually { ShadowToast.getTextOfLatestToast() == "Nodus ist auf dem neuesten Stand!" }
        // After switching to English, the check button's content description is looked up in
        // English as well.
        rule.onNodeWithText("EN").performClick()
        rule.onNodeWithContentDescription("Check for updates").performClick()
        rule.eventually { ShadowToast.getTextOfLatestToast() == "Nodus is up to date!" }
    }

    @Test
    fun downloadWritesTheApkReportsFullProgressAndStartsTheInstaller() = runBlocking {
        freshFileProvider()
        // commit writes the setting synchronously, so UpdateManager sees it when it is built on
        // the next line.
        context.getSharedPreferences("nodus_settings", 0).edit().putString("update_url", server.url("version.json")).commit()
        val manager = UpdateManager(context)
        val info = manager.checkForUpdates(isManual = false)
        val state = mutableStateOf(DownloadProgressState())
        var dismissed = false
        runApkDownload(manager, info, { dismissed = true }, state)
        assertEquals(100, state.value.progressPercent)
        // dismissed only becomes true through the callback passed to runApkDownload.
        assertTrue(dismissed && state.value.downloadedFile!!.length() == 208L)
        val installer = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertFalse(manager.checkForUpdates(isManual = false).isUpdateAvailable)
    }

    @Test
    fun serverDownMeansNoUpdate() = runBlocking {
        // Nothing is expected to listen on port 9, so the check must report no update rather than
        // throw.
        context.getSharedPreferences("nodus_settings", 0).edit().putString("update_url", "http://127.0.0.1:9/version.json").commit()
        assertFalse(UpdateManager(context).checkForUpdates(isManual = true).isUpdateAvailable)
        val state = mutableStateOf(DownloadProgressState())
        // The download gets a copy of the failed check's result with an unreachable apkUrl, and it
        // must end with an error message and no file.
        runApkDownload(UpdateManager(context), UpdateManager(context).checkForUpdates(true).copy(apkUrl = "http://127.0.0.1:9/x.apk"), {}, state)
        assertTrue(state.value.errorMessage != null && state.value.downloadedFile == null)
    }

    @Test
    fun changelogAndLicencesOpenAndClose() {
        startApp(adapter = null)
        rule.onNodeWithContentDescription("Changelog").performClick()
        rule.onNodeWithText("Versions-Changelog").assertExists()
        rule.onNodeWithContentDescription("Schließen").performClick()
        rule.onNodeWithText("Versions-Changelog").assertDoesNotExist()
        rule.onNodeWithContentDescription("Lizenzen").performClick()
        // performScrollTo brings the entry into view first, in case it sits below the visible part
        // of the licence list.
        rule.onNodeWithText("AndroidX / Jetpack Compose").performScrollTo().performClick()
        rule.onNodeWithText("Licensed under the Apache License", substring = true).assertExists()
        rule.onNodeWithContentDescription("Schließen").performClick()
        // The licence dialog's title being gone shows that the dialog closed.
        rule.onNodeWithText("Open-Source-Lizenzen").assertDoesNotExist()
    }
}
