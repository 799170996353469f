/*
 * Runs the store's main screen: on creation it wires two 8-column grids, starts background loads
 * of the app catalog and the marquee messages over HTTP, and shows today's date. Parsed catalog
 * entries go into appList, and every UI update is handed back to the main thread with
 * withContext(Dispatchers.Main). A download streams an APK into filesDir while reporting
 * whole-percent progress, and installApp hands that file to the system installer through a
 * FileProvider URI. Reinstall spans a trip to the settings screen: the package name waits in
 * pendingReinstallPackageName, which is kept in the saved-instance Bundle, and onResume
 * re-downloads once that package is no longer installed.
 */
package com.selvaza.mystore

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.CookieManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    internal lateinit var recyclerView: RecyclerView
    internal lateinit var placeholderRecyclerView: RecyclerView
    internal lateinit var marqueeTextView: TextView
    private lateinit var dateTextView: TextView
    /**
     * Cleared and refilled on an IO thread by fetchAppList; checkPendingReinstall searches it by
     * packname, so it must be loaded before a reinstall can resume.
     */
    val appList = mutableListOf<AppInfo>()

    /**
     * Holds the app whose install was interrupted by the unknown-sources permission screen;
     * onActivityResult installs it and clears it once permission is granted.
     */
    private var pendingInstallApp: AppInfo? = null

    val downloadProgress = mutableMapOf<String, Int>()
    private val UNINSTALL_REQUEST_CODE = 1001
    private val INSTALL_PERMISSION_REQUEST_CODE = 1002

    /**
     * Set by the reinstall button and cleared by the uninstall-only button and by
     * checkPendingReinstall. It is saved in onSaveInstanceState so it survives the activity being
     * recreated while the settings screen is open.
     */
    private var pendingReinstallPackageName: String? = null

    /**
     * Shared through okHttpClient, so cookies set by the catalog response are sent again with APK
     * downloads.
     */
    private val cookieJar = JavaNetCookieJar(CookieManager())

    /**
     * Lazy, so the activity is fully constructed before it is passed to MainInterceptor; the first
     * use is inside fetchAppList's IO coroutine.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().cookieJar(cookieJar).addInterceptor(MainInterceptor(this)).build()
    }

    /**
     * Assigned only in setupMarqueeUpdater, which is why onResume and onPause check isInitialized
     * before posting or removing it.
     */
    private lateinit var marqueeRunnable: Runnable
    private val marqueeHandler = Handler(Looper.getMainLooper())
    private val marqueeMessages = mutableListOf<String>()
    private var currentMarqueeIndex = 0
    /**
     * Set to the appid when a download starts; nothing shown here resets it.
     */
    var downloadingApp: String? = null

    /**
     * Semicolons are stripped from the model and build ID because they separate the fields inside
     * the parentheses. For example, release "14", model "Pixel 7" and ID "UQ1A" give "Dalvik/2.1.0
     * (Linux; U; Android 14; Pixel 7 Build/UQ1A)".
     */
    internal fun getCustomUserAgent(): String {
        val androidVersion = Build.VERSION.RELEASE ?: "Unknown"
        val deviceName = Build.MODEL?.replace(";", "") ?: "Unknown"
        val buildNumber = Build.ID?.replace(";", "") ?: "Unknown"
        return "Dalvik/2.1.0 (Linux; U; Android $androidVersion; $deviceName Build/$buildNumber)"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Restored before anything else so the onResume that follows can still act on a reinstall
        // started before recreation.
        savedInstanceState?.let {
            pendingReinstallPackageName = it.getString("PENDING_REINSTALL_PACKAGE_NAME")
            Log.d("MainActivity", "onCreate: Restored package name: $pendingReinstallPackageName")
        }

        recyclerView = findViewById(R.id.app_grid)
        placeholderRecyclerView = findViewById(R.id.placeholder_grid)
        marqueeTextView = findViewById(R.id.marquee_text)
        dateTextView = findViewById(R.id.date_text)

        // Both grids use 8 columns, and each decoration is given the same count.
        recyclerView.layoutManager = GridLayoutManager(this, 8)
        recyclerView.adapter = AppAdapter(this)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(8, 16, true))

        placeholderRecyclerView.layoutManager = GridLayoutManager(this, 8)
        placeholderRecyclerView.adapter = PlaceholderAdapter()
        placeholderRecyclerView.addItemDecoration(GridSpacingItemDecoration(8, 16, true))

        // Both fetches return at once, so appList is still empty during the first onResume.
        fetchAppList()
        fetchMarqueeMessage()
        setupDate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("PENDING_REINSTALL_PACKAGE_NAME", pendingReinstallPackageName)
        Log.d("MainActivity", "onSaveInstanceState: Saving package name: $pendingReinstallPackageName")
    }

    override fun onResume() {
        super.onResume()
        if (::marqueeRunnable.isInitialized) {
            marqueeHandler.post(marqueeRunnable)
        }
        // While the catalog is still loading this is skipped, and the pending name stays set until
        // a later resume that finds the list loaded.
        if (appList.isNotEmpty()) {
            checkPendingReinstall()
        }
        // Rebinds the grid on every resume, for example after returning from the installer or the
        // settings screen.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // The marquee runnable only exists once messages have been loaded
        if (::marqueeRunnable.isInitialized) {
            marqueeHandler.removeCallbacks(marqueeRunnable)
        }
    }

    private fun setupDate() {
        // The date is formatted once, in onCreate, with the Traditional Chinese locale, so the
        // weekday name is localized.
        val sdf = SimpleDateFormat("yyyy年M月d日 EEEE", Locale.TRADITIONAL_CHINESE)
        val dateString = sdf.format(Date())
        dateTextView.text = dateString
    }

    private fun fetchMarqueeMessage() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A fresh client without the shared cookie jar or MainInterceptor.
                val client = OkHttpClient()
                val request = Request.Builder().url("http://store.example/storemsn.php").build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body()?.string()?.let { jsonString ->
                            val jsonObject = JSONObject(jsonString)
                            // Expects an object with a "messages" array; a missing key throws
                            // JSONException, which falls through to showMarqueeError.
                            val messagesArray = jsonObject.getJSONArray("messages")
                            marqueeMessages.clear()
                            for (i in 0 until messagesArray.length()) {
                                marqueeMessages.add(messagesArray.getString(i))
                            }
                            // An empty array leaves the marquee untouched and shows no failure.
                            if (marqueeMessages.isNotEmpty()) {
                                withContext(Dispatchers.Main) { updateMarqueeMessages(this@MainActivity) }
                            }
                        }
                    } else {
                        Log.e("MainActivity", "Failed to fetch marquee message: ${response.code()}")
                        withContext(Dispatchers.Main) { showMarqueeFailure(this@MainActivity, response) }
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error fetching marquee message", e)
                withContext(Dispatchers.Main) { showMarqueeError(this@MainActivity) }
            }
        }
    }

    /**
     * Each tick shows the current message, selects the TextView so its marquee scrolls, advances
     * the index and posts itself again 10 seconds later. With three messages the text cycles 0, 1,
     * 2, 0 until onPause removes the callback.
     */
    internal fun setupMarqueeUpdater() {
        currentMarqueeIndex = 0
        marqueeRunnable = Runnable {
            if (marqueeMessages.isNotEmpty()) {
                marqueeTextView.text = marqueeMessages[currentMarqueeIndex]
                marqueeTextView.isSelected = true
                currentMarqueeIndex = (currentMarqueeIndex + 1) % marqueeMessages.size
            }
            // Reposts even when the list is empty, so the loop keeps polling until paused.
            marqueeHandler.postDelayed(marqueeRunnable, 10000)
        }
        marqueeHandler.post(marqueeRunnable)
    }

    private fun fetchAppList() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Every top-level key except "allnum" must map to an object with the five string
                // fields; the order of appList follows the keys() iteration.
                val request = Request.Builder().url("http://store.example/sei.php").build()
                okHttpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body()?.string()?.let { jsonString ->
                            val jsonObject = JSONObject(jsonString)
                            // Any missing field throws partway through, so the list can be left
                            // partly filled while showAppListError runs.
                            appList.clear()
                            jsonObject.keys().forEach { key ->
                                if (key != "allnum") {
                                    val app = jsonObject.getJSONObject(key)
                                    appList.add(
                                        AppInfo(
                                            app.getString("appid"),
                                            app.getString("packname"),
                                            app.getString("appico"),
                                            app.getString("downurl"),
                                            app.getString("apptitle")
                                        )
                                    )
                                }
                            }
                            withContext(Dispatchers.Main) { updateAppList(this@MainActivity) }
                        }
                    } else {
                        Log.e("MainActivity", "HTTP Error: ${response.code()} ${response.message()}")
                        withContext(Dispatchers.Main) { showHttpError(this@MainActivity) }
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error fetching app list", e)
                withContext(Dispatchers.Main) { showAppListError(this@MainActivity) }
            }
        }
    }

    /**
     * Acts only when a name is pending and the loaded catalog has that packname. If no installed
     * package matches, it re-downloads with no progress bar; if one does, the user did not
     * uninstall it and nothing happens. The name is cleared in either case, even when the catalog
     * has no match.
     */
    internal fun checkPendingReinstall() {
        pendingReinstallPackageName?.let { packageName ->
            appList.find { it.packname == packageName }?.let { appToReinstall ->
                if (getInstalledPackageName(packageName) == null) {
                    Log.d("MainActivity", "App ($packageName) successfully uninstalled. Starting re-download.")
                    downloadAndInstallApp(appToReinstall, null)
                } else {
                    Log.d("MainActivity", "App ($packageName) was not uninstalled. No action taken.")
                }
            }
            pendingReinstallPackageName = null
        }
    }

    /**
     * Prefix match: returns the first installed package whose name starts with the expected one,
     * so "com.foo" also matches "com.foo.bar"; null means none matched.
     */
    fun getInstalledPackageName(expectedPackName: String): String? {
        val installedPackages = packageManager.getInstalledPackages(0)

        for (packageInfo in installedPackages) {
            if (packageInfo.packageName.startsWith(expectedPackName)) {
                return packageInfo.packageName
            }
        }
        return null
    }

    fun showInstalledAppOptionsDialog(app: AppInfo, installedPackageName: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_installed_app_options, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).setView(dialogView).create()

        // 設定對話框標題
        dialogView.findViewById<TextView>(R.id.dialog_title).text = getString(R.string.options_title, app.apptitle)

        val btnLaunch = dialogView.findViewById<Button>(R.id.btn_launch)
        val btnReinstall = dialogView.findViewById<Button>(R.id.btn_reinstall)
        val btnUninstallDirect = dialogView.findViewById<Button>(R.id.btn_uninstall_direct)

        // 直接在事件處理中進行判斷
        btnLaunch.setOnClickListener {
            val launchIntent = packageManager.getLaunchIntentForPackage(installedPackageName)
            if (launchIntent != null) {
                try {
                    startActivity(launchIntent)
                } catch (e: ActivityNotFoundException) {
                    Log.e("MainActivity", "Activity not found for launch intent.", e)
                    Toast.makeText(this, getString(R.string.action_cannot_launch), Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.e("MainActivity", "Launch intent not found for packname: $installedPackageName")
                Toast.makeText(this, getString(R.string.action_cannot_launch), Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }

        // 檢查應用程式是否為系統應用
        try {
            // System apps get both uninstall buttons disabled, dimmed and relabelled.
            val appInfo = packageManager.getApplicationInfo(installedPackageName, 0)
            if ((appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
                // 系統應用：設定按鈕狀態為禁用
                btnReinstall.isEnabled = false
                btnReinstall.alpha = 0.5f
                btnReinstall.text = getString(R.string.action_cannot_uninstall)

                btnUninstallDirect.isEnabled = false
                btnUninstallDirect.alpha = 0.5f
                btnUninstallDirect.text = getString(R.string.action_cannot_uninstall)
            } else {
                // 非系統應用：設定點擊事件以觸發解除安裝流程
                btnReinstall.setOnClickListener {
                    // Stores the catalog packname, not installedPackageName; onResume looks it up
                    // again with the prefix match. The settings screen only shows the app's
                    // details, and the user uninstalls it there.
                    pendingReinstallPackageName = app.packname
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", installedPackageName, null)
                    startActivityForResult(intent, UNINSTALL_REQUEST_CODE)
                    dialog.dismiss()
                }

                btnUninstallDirect.setOnClickListener {
                    // Cleared so that returning from settings does not trigger a re-download.
                    pendingReinstallPackageName = null
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", installedPackageName, null)
                    startActivityForResult(intent, UNINSTALL_REQUEST_CODE)
                    dialog.dismiss()
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // 找不到應用程式，也視為無法解除安裝
            btnReinstall.isEnabled = false
            btnUninstallDirect.isEnabled = false
        }

        dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun installApp(app: AppInfo) {
        // Reads the same path that downloadAndInstallApp writes.
        val file = File(filesDir, "${app.packname}.apk")
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the app needs the unknown-sources permission; the app is
                // parked and the flow continues in onActivityResult.
                if (!packageManager.canRequestPackageInstalls()) {
                    pendingInstallApp = app
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    intent.data = Uri.parse("package:$packageName")
                    startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE)
                    return
                }
            }
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority is configured to cover filesDir.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the installer read the content URI it cannot otherwise open.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } else {
            // A missing file is only logged; the user sees nothing.
            Log.e("MainActivity", "APK file does not exist at: ${file.absolutePath}")
        }
    }

    /**
     * Overwrites any earlier APK for the same packname. Progress is an integer percent sent only
     * when it rises, so there are at most 101 main-thread hops; for example 1,010,000 of 2,000,000
     * bytes gives 50. When the length is unknown (contentLength returns -1), no progress is sent.
     */
    fun downloadAndInstallApp(app: AppInfo, progressBar: ProgressBar?) {
        GlobalScope.launch(Dispatchers.IO) {
            downloadingApp = app.appid // 記錄正在下載的應用程式
            val file = File(filesDir, "${app.packname}.apk")
            val request = Request.Builder().url(app.downurl).build()
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("下載失敗，伺服器回應: ${response.code()}")
                    val body = response.body() ?: throw IOException("下載失敗，沒有回應內容")
                    val totalLength = body.contentLength()
                    var downloadedBytes = 0L
                    var lastReportedProgress = -1
                    body.source().use { source ->
                        FileOutputStream(file).use { sink ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var bytesRead: Int
                            while (source.read(buffer).also { bytesRead = it } != -1) {
                                sink.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead
                                if (totalLength > 0) {
                                    val progress = (downloadedBytes * 100 / totalLength).toInt()
                                    if (progress > lastReportedProgress) {
                                        lastReportedProgress = progress
                                        // The IO loop suspends until the UI update finishes before
                                        // reading the next buffer.
                                        withContext(Dispatchers.Main) {
                                            updateDownloadProgress(this@MainActivity, app, progress, progressBar)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs after the use blocks have closed the file, so the APK is fully written.
                withContext(Dispatchers.Main) {
                    showDownloadComplete(progressBar, this@MainActivity, app)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "下載應用時出錯", e)
                withContext(Dispatchers.Main) {
                    showDownloadError(this@MainActivity, e, progressBar, app)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            INSTALL_PERMISSION_REQUEST_CODE -> {
                // resultCode is ignored; permission is re-checked directly, since the settings
                // screen reports no grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (packageManager.canRequestPackageInstalls()) {
                        pendingInstallApp?.let {
                            installApp(it)
                        }
                        pendingInstallApp = null
                    } else {
                        // On denial pendingInstallApp stays set, so a later grant through this
                        // request code can still install it.
                        Log.e("MainActivity", "Install permission denied")
                    }
                }
            }
            UNINSTALL_REQUEST_CODE -> {
                // onResume runs after this on return, so the reinstall check lives there, where it
                // also covers recreation.
                Log.d("MainActivity", "Returned from uninstall process. Logic will be handled in onResume.")
            }
        }
    }
}
