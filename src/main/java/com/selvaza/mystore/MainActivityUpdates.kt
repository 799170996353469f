/*
 * UI callbacks on MainActivity's state; they touch views and show Toasts, so they must run on the
 * main thread. Progress is stored by appid in downloadProgress so a rebound tile can restore its
 * bar. Completion and failure both go through endDownload, which clears that entry and
 * downloadingApp so the adapter accepts a new download click.
 */
package com.selvaza.mystore

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import okhttp3.Response

fun updateMarqueeMessages(activity: MainActivity) {
    activity.setupMarqueeUpdater()
}

fun showMarqueeFailure(activity: MainActivity, response: Response) {
    // The message includes the status code of the failed reply.
    activity.marqueeTextView.text = "無法載入跑馬燈訊息（伺服器回應: ${response.code()}）"
}

fun showMarqueeError(activity: MainActivity) {
    activity.marqueeTextView.text = "載入跑馬燈訊息時發生錯誤"
}

fun updateAppList(activity: MainActivity) {
    activity.placeholderRecyclerView.visibility = View.GONE
    activity.recyclerView.visibility = View.VISIBLE
    // Rebinds every tile, which re-reads the installed and progress state.
    activity.recyclerView.adapter?.notifyDataSetChanged()
    activity.checkPendingReinstall()
}

fun showHttpError(activity: MainActivity) {
    Toast.makeText(activity, "無法載入應用程式列表，請稍後再試", Toast.LENGTH_LONG).show()
}

fun showAppListError(activity: MainActivity) {
    Toast.makeText(activity, "載入應用程式列表時發生錯誤，請檢查網路連線", Toast.LENGTH_LONG).show()
}

fun updateDownloadProgress(activity: MainActivity, app: AppInfo, progress: Int, progressBar: ProgressBar?) {
    activity.downloadProgress[app.appid] = progress
    progressBar?.visibility = View.VISIBLE
    progressBar?.progress = progress
}

fun showDownloadComplete(progressBar: ProgressBar?, activity: MainActivity, app: AppInfo) {
    endDownload(activity, progressBar, app)
    // The download state is already cleared when installApp runs.
    activity.installApp(app)
}

fun showDownloadError(activity: MainActivity, e: Exception, progressBar: ProgressBar?, app: AppInfo) {
    endDownload(activity, progressBar, app)
    Toast.makeText(activity, "下載 ${app.apptitle} 失敗：${e.message}", Toast.LENGTH_LONG).show()
}

private fun endDownload(activity: MainActivity, progressBar: ProgressBar?, app: AppInfo) {
    progressBar?.visibility = View.GONE
    activity.downloadProgress.remove(app.appid)
    activity.downloadingApp = null
}
