/*
 * Robolectric tests that start MainActivity through its launcher intent and check the WebView
 * setup, the JavaScript bridge, downloads, the file chooser, back handling and the version check.
 * The version check is pointed at a local HttpServer through the api.url property, and stopServer
 * undoes both after each test. Download tests read the shadow DownloadManager's newest request and
 * send the completion broadcast by hand.
 */
package com.caldedor.touch

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.ValueCallback
import com.sun.net.httpserver.HttpServer
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
        // Services constructed after this fall back to their default base URL.
        System.clearProperty("api.url")
    }

    /** 像桌面启动器那样启动 */
    private fun launch(): MainActivity {
        // The !! fails the test if no launcher activity is declared, and the assert checks that it
        // is MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() drives create, start, resume and visible, so initData has already run on return.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** 本机的版本接口 */
    private fun serve(status: Int, versionCode: Int) {
        server?.stop(0)
        // Port 0 lets the system pick a free port, which is read back from address for the
        // property.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/version") {
                // Only versionCode varies; the status argument lets a test make the client's read
                // fail.
                val body = ("{\"apkSize\":1,\"down_apkPath\":\"http://app.example/touch.apk\",\"versionCode\":$versionCode," +
                        "\"versionName\":\"2.0\",\"verupContent\":\"新功能\",\"code\":0,\"msg\":\"ok\"}").toByteArray()
                // The length is body.size in bytes, not characters, because verupContent holds
                // non-ASCII text.
                it.sendResponseHeaders(status, body.size.toLong())
                it.responseBody.use { out -> out.write(body) }
            }
            start()
        }
        // This must be set before launch, because the service reads the property only when it is
        // constructed.
        System.setProperty("api.url", "http://127.0.0.1:${server!!.address.port}/")
    }

    /** 启动并等待更新检查：请求在IO线程，delay(3000)在主线程 */
    private fun launchWithUpdate(status: Int, versionCode: Int, canInstall: Boolean): MainActivity {
        serve(status, versionCode)
        // This decides the branch: the dialog straight away, or the unknown-sources settings
        // screen first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        val activity = launch()
        // Up to 60 rounds of 50 ms real wait plus 1 s of looper time, which is 3 s wall and 60 s
        // looper time at most. The loop stops early at a dialog or a started activity.
        repeat(60) {
            if (ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(activity).peekNextStartedActivity() != null) return activity
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // Returning with neither lets a test assert that nothing appeared.
        return activity
    }

    /**
     * The cast to the framework WebView lets shadowOf return its shadow.
     */
    private fun page(activity: MainActivity) = activity.web.view as android.webkit.WebView

    private fun bridge(activity: MainActivity) =
            shadowOf(page(activity)).getJavascriptInterface("AndroidObj") as MainActivity.JavaScriptinterface

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The test treats requestCount - 1 as the newest request's id.
     */
    private fun lastRequest() = shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).requestCount - 1L))

    private fun chooseFile(activity: MainActivity, callback: ValueCallback<Array<Uri>>): Intent {
        shadowOf(page(activity)).webChromeClient.onShowFileChooser(page(activity), callback, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The activity must wrap its picker in a chooser even when the params are null.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        return chooser.intent
    }

    @Test
    fun opensTheWebApp() {
        val activity = launch()
        assertNotNull(activity.actionBar)
        assertEquals("https://app.example/", shadowOf(page(activity)).lastLoadedUrl)
        assertTrue(page(activity).settings.javaScriptEnabled)
        assertNotNull(shadowOf(page(activity)).getJavascriptInterface("Android"))
        assertNotNull(shadowOf(page(activity)).downloadListener)
    }

    @Test
    fun newerVersionDownloadsAndInstallsTheApk() {
        // versionCode 2 counts as newer, while 1 does not (see the later test).
        val activity = launchWithUpdate(200, 2, true)
        confirm()
        val request = lastRequest()
        assertEquals(Uri.parse("http://app.example/touch.apk"), request.uri)
        request.status = android.app.DownloadManager.STATUS_SUCCESSFUL
        // This is the same id the receiver compares with EXTRA_DOWNLOAD_ID; any other id would
        // start nothing.
        val id = shadowOf(downloads).requestCount - 1L
        app.sendBroadcast(Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Idling delivers the broadcast to the receiver that was registered on confirm.
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(DownloadManager.APK_TYPE, install.type)
        assertEquals(downloads.getUriForDownloadedFile(id), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun withoutInstallPermissionAsksForItThenShowsTheDialog() {
        val activity = launchWithUpdate(200, 2, false)
        // Without permission, the settings screen is opened for a result and no dialog exists yet.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // A RESULT_OK back from settings is what makes the dialog appear.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun noDialogWhenTheVersionIsNotNewerOrTheServerFails() {
        // The cases are a same-or-older version with 200, and a newer version with 500, where the
        // read throws.
        for ((status, versionCode) in listOf(200 to 1, 500 to 2)) {
            val activity = launchWithUpdate(status, versionCode, true)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun pageSetsTheTitleBar() {
        val activity = launch()
        // With false and 1 the bar hides and orientation is portrait; with true and 0 the bar
        // shows the given title.
        bridge(activity).showBackIcon(false, "首页", 1)
        assertFalse(activity.actionBar!!.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        bridge(activity).showBackIcon(true, "学习详情", 0)
        assertTrue(activity.actionBar!!.isShowing)
        assertEquals("学习详情", activity.tv_title.text)
    }

    @Test
    fun certificateDownloadsUnderItsFileName() {
        val activity = launch()
        bridge(activity).downloadCertificate("http://app.example/cert/card.pdf")
        confirm()
        assertEquals(Uri.parse("http://app.example/cert/card.pdf"), lastRequest().uri)
        // The file name is guessed from the URL, giving card.pdf.
        assertTrue(lastRequest().destination.toString().endsWith("/card.pdf"))
    }

    @Test
    fun pageDownloadIsEnqueuedAfterConfirm() {
        val activity = launch()
        // Nothing is queued until the dialog is confirmed.
        shadowOf(page(activity)).downloadListener.onDownloadStart("http://app.example/file/report.xls", "",
                "attachment; filename=report.xls", "application/vnd.ms-excel", 10)
        confirm()
        assertEquals(Uri.parse("http://app.example/file/report.xls"), lastRequest().uri)
    }

    @Test
    fun pickedFileReachesThePageAndCancelGivesNull() {
        val activity = launch()
        val file = Uri.parse("content://media/external/file/1")
        var picked: Array<Uri>? = null
        val chooser = chooseFile(activity) { picked = it }
        // One picked Uri comes back as the intent's data and reaches the callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        // Cancel with no data, and OK with an empty intent, must both still call back, with null.
        for ((resultCode, data) in listOf(Activity.RESULT_CANCELED to null, Activity.RESULT_OK to Intent())) {
            var called = false
            // picked still holds the earlier array, so assertNull proves the callback overwrote
            // it.
            val nothingPicked = chooseFile(activity) { called = true; picked = it }
            shadowOf(activity).receiveResult(nothingPicked, resultCode, data)
            assertTrue(called)
            assertNull(picked)
        }
    }

    @Test
    fun backGoesBackInThePageHistory() {
        val activity = launch()
        // Two entries make back navigate to the previous page instead of leaving.
        shadowOf(page(activity)).pushEntryToHistory("https://app.example/")
        shadowOf(page(activity)).pushEntryToHistory("https://app.example/course/1")
        activity.web.loadUrl("https://app.example/course/1")
        activity.onBackPressed()
        assertEquals("https://app.example/", activity.web.url)
    }

    @Test
    fun firstBackOnTheHomePageAsksForASecond() {
        val activity = launch()
        // With the home page as the current entry, the first back shows a toast and does not
        // finish.
        shadowOf(page(activity)).pushEntryToHistory("https://app.example/course/1")
        shadowOf(page(activity)).pushEntryToHistory("https://app.example/")
        activity.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
