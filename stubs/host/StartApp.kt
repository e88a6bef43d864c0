// The start command's driver (see README): runs the app under Robolectric on the music folder given
// as -Dmusic=..., taps what -Dtaps=... names, in order, and prints what the screen shows after each,
// saving a screenshot of each step in target/screens.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.example.alessamusicplayer.MainActivity
import com.example.alessamusicplayer.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val folder = File(System.getProperty("music") ?: error("Give the music folder: -Dmusic=<folder>"))
        val activity = Device.start(folder).get()
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        show(activity, "start", File(screens, "0-start.png"))
        System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, action ->
            Device.tap(activity, action); Device.play(600)
            show(activity, action, File(screens, "${i + 1}-${action.replace(Regex("[^A-Za-z0-9]"), "_")}.png"))
        }
    }

    private fun show(activity: MainActivity, step: String, png: File) {
        fun text(id: Int) = activity.findViewById<android.widget.TextView>(id).text
        fun desc(id: Int) = activity.findViewById<View>(id).contentDescription
        println("\n=== after: $step")
        println("title: ${text(R.id.tvCurrentTitle)} | artist: ${text(R.id.tvCurrentArtist)} | art: ${if ((activity.findViewById<android.widget.ImageView>(R.id.ivUnifiedArtBg).drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null) "shown" else "none"}")
        println("${text(R.id.tvPreviousSong)} | ${text(R.id.tvNextSong)}")
        println("time: ${text(R.id.tvTimeCurrent)} / ${text(R.id.tvTimeTotal)} | play button: ${desc(R.id.btnPlayPause)} | ${desc(R.id.btnShuffle)} | ${desc(R.id.btnRepeat)}")
        println("DJ: ${desc(R.id.btnBroadcast)} | transfer: ${desc(R.id.btnTransferStatus)}")
        val top = Device.topWindow(activity)
        if (top != activity.window.decorView) println("dialog: " + Device.texts(top).joinToString(" | "))
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        try {
            val bitmap = Bitmap.createBitmap(top.width.coerceAtLeast(1), top.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            top.draw(Canvas(bitmap)); png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) { println("(no screenshot: ${e.message})") }
    }
}
