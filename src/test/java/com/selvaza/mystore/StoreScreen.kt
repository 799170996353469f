/*
 * Starts a StoreServer on the folder named by the store.dir property and waits for tiles, marquee
 * text and, if they arrive in time, icons. It then stops the server and reports the screen both as
 * text and as a bitmap of the window's decor view.
 */
package com.selvaza.mystore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import store.StoreServer
import java.io.File

/** The app's start (see README): prints the store screen on the stand-in store and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StoreScreen {
    @Test
    fun show() {
        // Without the store.dir property, File gets null and throws.
        val server = StoreServer(File(System.getProperty("store.dir"))).start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.recyclerView.childCount > 0 && activity.marqueeTextView.text.isNotEmpty() }
        val tiles = (0 until activity.recyclerView.childCount).map { activity.recyclerView.getChildAt(it) }
        // runCatching lets icons that don't arrive within waitFor's ten seconds end the wait
        // without failing; the screen is then saved with those icons empty.
        runCatching { waitFor { tiles.all { it.findViewById<ImageView>(R.id.app_icon).drawable != null } } }
        server.stop()
        println(activity.findViewById<TextView>(R.id.date_text).text)
        println(activity.marqueeTextView.text)
        for (tile in tiles) {
            val installed = tile.findViewById<View>(R.id.installed_icon).visibility == View.VISIBLE
            println(tile.findViewById<TextView>(R.id.app_title).text.toString() + if (installed) " [已安裝]" else "")
        }
        // NATIVE graphics mode is what makes this drawing produce real pixels.
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
