/*
 * Robolectric tests that run MainActivity against a StoreServer answering from a fresh temporary
 * folder, started before each test with two apps, two messages and the first app's APK. Network
 * results are awaited with waitFor, while marquee timing is stepped with idleFor on the main
 * looper's fake clock. Installed packages, launcher entries and the unknown-sources permission are
 * set through the shadow PackageManager. Started intents, dialogs and toasts are read back from
 * Robolectric shadows.
 */
package com.selvaza.mystore

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import store.StoreServer
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Runs the main looper until the condition holds: the app's requests run on real IO threads. */
fun waitFor(condition: () -> Boolean) {
    // Ten-second deadline; after it, check throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 10_000
    // runCatching counts a throwing condition as false, so a check such as tile(0)'s !! can be
    // polled before the view exists.
    while (!runCatching(condition).getOrDefault(false)) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle runs the main-thread tasks already posted, such as results handed back from IO
        // threads; the sleep gives those threads time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The store screen on a stand-in store with two apps, the player's APK and two messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MainActivityTest {
    /**
     * A new folder per test, deleted afterwards, so files one test writes or deletes don't reach
     * the next.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StoreServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller each time, so after controller.recreate() it gives the new
     * activity.
     */
    private val activity get() = controller.get()
    private val packageManager get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    private val apk = ByteArray(100_000) { it.toByte() }

    @Before
    fun startServer() {
        // FileProvider keeps each authority's folders for the process, and each test has a files folder of its own
        val cache = android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache")
        (cache.apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Grid order follows the file: position 0 is the player, position 1 the weather app, and
        // only the player has an APK.
        file("apps.tsv").writeText("1\tcom.example.player\t影音播放器\n2\tcom.example.weather\t天氣預報\n")
        file("messages.txt").writeText("第一則\n第二則\n")
        file("com.example.player.apk").writeBytes(apk)
        server = StoreServer(folder.root).start()
    }

    @After
    fun stopServer() = server.stop()

    private fun file(name: String) = File(folder.root, name)

    private fun install(packageName: String, flags: Int = 0) = packageManager.installPackage(PackageInfo().also {
        it.packageName = packageName
        it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.flags = flags }
    })

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun startStore() {
        launch()
        // Two children means both tiles are bound, so the list has loaded and been laid out.
        waitFor { activity.recyclerView.childCount == 2 }
    }

    private fun tile(position: Int) = activity.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    private val marquee get() = activity.marqueeTextView.text.toString()
    private val toast get() = ShadowToast.getTextOfLatestToast()

    private fun marqueeAfter(seconds: Long): String {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return marquee
    }

    private fun openOptions(position: Int): AlertDialog {
        tile(position).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun assertInstallIntent(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.selvaza.mystore.fileprovider/apks/com.example.player.apk", intent.data.toString())
        // Read as (flags and FLAG_GRANT_READ_URI_PERMISSION) != 0: the installer must be allowed
        // to read the shared file.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The copy in filesDir must match the served APK byte for byte.
        assertArrayEquals(apk, File(activity.filesDir, "com.example.player.apk").readBytes())
    }

    @Test
    fun gridShowsEachAppWithItsInstalledMark() {
        install("com.example.weather")
        startStore()
        val today = SimpleDateFormat("yyyy年M月d日 EEEE", Locale.TRADITIONAL_CHINESE).format(Date())
        assertEquals(today, activity.findViewById<TextView>(R.id.date_text).text.toString())
        assertEquals(View.GONE, activity.placeholderRecyclerView.visibility)
        assertEquals("影音播放器", tile(0).findViewById<TextView>(R.id.app_title).text.toString())
        assertEquals("天氣預報", tile(1).findViewById<TextView>(R.id.app_title).text.toString())
        assertEquals(View.GONE, tile(0).findViewById<View>(R.id.installed_icon).visibility)
        assertEquals(View.VISIBLE, tile(1).findViewById<View>(R.id.installed_icon).visibility)
        val layout = activity.recyclerView.layoutManager!!
        // Tile 0's left and top of 16 are the outer edge. Its right of 2 plus tile 1's left of 14
        // make the 16 gap between columns, as GridSpacingItemDecoration computes with includeEdge.
        assertEquals(listOf(16, 2, 16, 14), listOf(layout.getLeftDecorationWidth(tile(0)), layout.getRightDecorationWidth(tile(0)),
            layout.getTopDecorationHeight(tile(0)), layout.getLeftDecorationWidth(tile(1))))

        install("com.example.player")
        // The package is installed after the grid was bound, so pausing and resuming must bring up
        // its installed mark.
        controller.pause().resume()
        waitFor { tile(0).findViewById<View>(R.id.installed_icon).visibility == View.VISIBLE }
    }

    @Test
    fun httpErrorStatusTellsTheUser() {
        // With both files gone, both requests get a 404, so the placeholder grid stays and the
        // marquee shows that code.
        file("apps.tsv").delete()
        file("messages.txt").delete()
        launch()
        waitFor { toast != null && marquee.isNotEmpty() }
        assertEquals("無法載入應用程式列表，請稍後再試", toast)
        assertEquals(View.VISIBLE, activity.placeholderRecyclerView.visibility)
        assertEquals("無法載入跑馬燈訊息（伺服器回應: 404）", marquee)
    }

    @Test
    fun unreachableStoreTellsTheUser() {
        server.stop()
        launch()
        waitFor { toast != null && marquee.isNotEmpty() }
        assertEquals("載入應用程式列表時發生錯誤，請檢查網路連線", toast)
        assertEquals("載入跑馬燈訊息時發生錯誤", marquee)
    }

    @Test
    fun messagesRotateEveryTenSecondsWhileResumed() {
        // Only create(), so the messages load before the activity is started and resumed.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        waitFor { server.requests.containsKey("/storemsn.php") }
        Thread.sleep(300) // the messages are read, their display waits on the main thread: resuming must not break it
        controller.start().resume().visible()
        waitFor { marquee.isNotEmpty() }
        // Two messages, ten seconds apart: the first at the start and still at 9 s, the second at
        // 10 s, and the first again at 20 s.
        assertEquals(listOf("第一則", "第一則", "第二則", "第一則"), listOf(marquee, marqueeAfter(9), marqueeAfter(1), marqueeAfter(10)))
        controller.pause()
        assertEquals("第一則", marqueeAfter(30))
        controller.resume()
        // On resume the next message shows at once; idleFor(0) runs only what is already due.
        assertEquals("第二則", marqueeAfter(0))
    }

    @Test
    fun centreKeyDownloadsAndInstallsWithTheUserAgentAndTheStoreCookie() {
        packageManager.setCanRequestPackageInstalls(true)
        startStore()
        tile(0).requestFocus()
        // Down and up of the centre key on the focused tile act as a click.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertInstallIntent(shadowOf(activity).nextStartedActivity)
        val progressBar = tile(0).findViewById<ProgressBar>(R.id.download_progress)
        // The bar keeps its last progress of 100, but endDownload has hidden it and cleared
        // downloadingApp.
        assertEquals(listOf(100, View.GONE), listOf(progressBar.progress, progressBar.visibility))
        assertNull(activity.downloadingApp)
        val userAgent = activity.getCustomUserAgent()
        // The value from getCustomUserAgent must reach both the list request and the APK download.
        assertEquals(userAgent, server.requests["/sei.php"]!!.getFirst("User-Agent"))
        val download = server.requests["/com.example.player.apk"]!!
        assertEquals(userAgent, download.getFirst("User-Agent"))
        // The server sets a session cookie on replies to requests that carry none; the download
        // must send it back.
        assertTrue(download.getFirst("Cookie").startsWith("session="))
    }

    @Test
    fun installWaitsForTheUnknownSourcesPermission() {
        packageManager.setCanRequestPackageInstalls(false) // Robolectric keeps it from test to test
        startStore()
        tile(0).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // Without the permission, the app asks for it through the unknown-sources settings screen
        // for its own package, started for a result.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
        assertEquals("package:com.selvaza.mystore", request.data.toString())
        packageManager.setCanRequestPackageInstalls(true)
        // Delivering RESULT_OK once the permission holds must lead straight to the install intent,
        // with no second click.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertInstallIntent(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedDownloadTellsWhy() {
        // The missing APK gives the download a 404, which the toast reports with the app's title;
        // showDownloadError then hides the bar and clears downloadingApp.
        file("com.example.player.apk").delete()
        startStore()
        tile(0).performClick()
        waitFor { toast != null }
        assertEquals("下載 影音播放器 失敗：下載失敗，伺服器回應: 404", toast)
        assertEquals(View.GONE, tile(0).findViewById<View>(R.id.download_progress).visibility)
        assertNull(activity.downloadingApp)
    }

    @Test
    fun launchStartsTheAppOrSaysItCannot() {
        install("com.example.player")
        install("com.example.weather")
        // Only the weather app gets a launcher activity, so launching the player must fail with a
        // toast.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.weather")
        packageManager.addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.weather"; name = "com.example.weather.Main" }
        })
        startStore()
        val dialog = openOptions(1)
        assertEquals("天氣預報 選項", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        dialog.findViewById<Button>(R.id.btn_launch).performClick()
        assertEquals("com.example.weather.Main", shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(dialog.isShowing)

        openOptions(0).findViewById<Button>(R.id.btn_launch).performClick()
        assertEquals("無法開啟此應用程式", toast)
    }

    @Test
    fun reinstallSurvivesRecreationAndDownloadsOnceUninstalled() {
        install("com.example.player")
        startStore()
        openOptions(0).findViewById<Button>(R.id.btn_reinstall).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.example.player", settings.data.toString())
        // The pending reinstall must outlive recreate(): once the list reloads without the
        // package, the APK is fetched again.
        packageManager.deletePackage("com.example.player")
        controller.recreate()
        waitFor { server.requests.containsKey("/com.example.player.apk") }
    }

    @Test
    fun systemAppCannotBeUninstalled() {
        install("com.example.player", ApplicationInfo.FLAG_SYSTEM)
        startStore()
        val dialog = openOptions(0)
        // For a system app, both the reinstall and the direct uninstall buttons are disabled and
        // labelled as such.
        for (id in listOf(R.id.btn_reinstall, R.id.btn_uninstall_direct)) {
            assertFalse(dialog.findViewById<Button>(id).isEnabled)
            assertEquals("系統應用程式無法解除安裝", dialog.findViewById<Button>(id).text.toString())
        }
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        assertFalse(dialog.isShowing)
    }
}
