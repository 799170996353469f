/*
 * Binds MainActivity's appList to grid tiles, re-reading the activity's state on every bind: the
 * installed package, download progress by appid and whether a download is running. A click on a
 * tile either opens the activity's options dialog or starts a download that reports into the
 * tile's progress bar. Icons are fetched with OkHttp on an IO coroutine, then cached and set on
 * the main thread.
 */
package com.selvaza.mystore

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AppAdapter(private val activity: MainActivity) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    private val iconClient = OkHttpClient()
    /**
     * Written only on the main thread, inside withContext(Main). Nothing is ever evicted, and
     * failed loads aren't stored, so a later bind retries them.
     */
    private val icons = mutableMapOf<String, Bitmap>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.app_icon)
        val title: TextView = view.findViewById(R.id.app_title)
        val installedIcon: ImageView = view.findViewById(R.id.installed_icon)
        val progressBar: ProgressBar = view.findViewById(R.id.download_progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = activity.appList[position]
        holder.title.text = app.apptitle
        val installedPackageName = activity.getInstalledPackageName(app.packname)
        holder.installedIcon.visibility = if (installedPackageName != null) View.VISIBLE else View.GONE
        val progress = activity.downloadProgress[app.appid]
        holder.progressBar.visibility = if (progress != null) View.VISIBLE else View.GONE
        holder.progressBar.progress = progress ?: 0
        // The listener keeps the installedPackageName of this bind. With nothing installed and a
        // download already running (downloadingApp set), a click does nothing.
        holder.itemView.setOnClickListener {
            if (installedPackageName != null) {
                activity.showInstalledAppOptionsDialog(app, installedPackageName)
            } else if (activity.downloadingApp == null) {
                activity.downloadAndInstallApp(app, holder.progressBar)
            }
        }
        loadIcon(holder.icon, app.appico)
    }

    override fun getItemCount() = activity.appList.size

    private fun loadIcon(imageView: ImageView, url: String) {
        // The tag records the last URL this recycled view was bound to, so a slower request for an
        // older URL can't overwrite the icon.
        imageView.tag = url
        icons[url]?.let { return imageView.setImageBitmap(it) }
        // Cleared so a recycled tile doesn't show the previous app's icon while the new one loads.
        imageView.setImageDrawable(null)
        GlobalScope.launch(Dispatchers.IO) {
            val bitmap = try {
                iconClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body()?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                }
            } catch (e: Exception) {
                Log.e("AppAdapter", "Error loading icon $url", e)
                null
            }
            withContext(Dispatchers.Main) {
                bitmap?.let { icons[url] = it }
                if (imageView.tag == url) imageView.setImageBitmap(bitmap)
            }
        }
    }
}
