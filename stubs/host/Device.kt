// The device's part, which Robolectric does not play by itself, for the start command and the tests:
// the user's permission answer, the MediaStore stand-in over a music folder, each file's real length
// for the player, MusicService created and its binder handed to bindService, startService intents
// (notification, widgets, screen) delivered to the service, the screen-capture consent, and taps.
package host

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.example.alessamusicplayer.MainActivity
import com.example.alessamusicplayer.MusicService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object Device {
    lateinit var service: ServiceController<MusicService>

    /** Starts the app on these music folders as a user would, answering "allow" to its permission request. */
    fun start(vararg folders: File): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        MediaStoreProvider.register(*folders, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC))
        // Robolectric's DataSource keeps the path it was made from in a private field.
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider { source -> File(path.get(source) as String).takeIf { it.isFile }?.let { ShadowMediaPlayer.MediaInfo(MediaStoreProvider.durationMs(it), 0) } }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        service = Robolectric.buildService(MusicService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), service.get().onBind(Intent()))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get()).lastRequestedPermission?.let { request ->
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        settle()
        return controller
    }

    /** Hands each startService intent of the app to MusicService, as the system does. */
    fun deliverStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className == MusicService::class.java.name) service.withIntent(intent).startCommand(0, 0)
        }
    }

    /** Lets the main thread and the app's background threads finish what they started. */
    fun settle(realMs: Long = 400) {
        val end = System.currentTimeMillis() + realMs
        do { deliverStartedServices(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
        deliverStartedServices(); shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits, settling, until the condition holds (or 10 s pass). */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) { if (System.currentTimeMillis() > end) return false; settle(50) }
        return true
    }

    /** Lets playback run for this long on the device's clock. */
    fun play(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle(100) }

    /** What the system hands back when the user accepts the screen-capture prompt. */
    fun screenCaptureConsent(): Intent = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection()) })

    private class Projection : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): android.app.ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    /** The window on top: the newest dialog still showing, else the activity. */
    fun topWindow(activity: Activity): View = (ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as Dialog?)?.window?.decorView ?: activity.window.decorView

    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The visible texts of a window, in order; views without text show their description in brackets. */
    fun texts(root: View): List<String> = views(root).filter { it.isShown }.mapNotNull { v ->
        val text = (v as? TextView)?.text?.toString().orEmpty()
        if (text.isNotBlank()) text else v.contentDescription?.toString()?.let { "[$it]" }
    }

    /**
     * Taps on the top window: an id name or a shown text taps that view; long=X presses it long;
     * type=X types into the first text box; back presses Back; wait=N lets N seconds play.
     */
    fun tap(activity: Activity, action: String) {
        val (verb, arg) = if ("=" in action || action == "back") action.substringBefore("=") to action.substringAfter("=", "") else "tap" to action
        val top = topWindow(activity)
        when (verb) {
            "wait" -> play((arg.toDouble() * 1000).toLong())
            "type" -> (views(top).firstOrNull { it is EditText && it.isShown } as EditText?)?.setText(arg) ?: error("No text box to type in")
            "back" -> (ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as Dialog?)?.let { d ->
                d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            } ?: activity.onBackPressed()
            else -> {
                val id = activity.resources.getIdentifier(arg, "id", activity.packageName)
                val view = (if (id != 0) top.findViewById<View>(id) ?: activity.findViewById(id) else null)
                    ?: views(top).firstOrNull { it.isShown && ((it as? TextView)?.text?.toString() == arg || it.contentDescription?.toString() == arg) }
                    ?: error("Nothing to tap named $arg")
                press(view, verb == "long")
            }
        }
    }

    private fun press(view: View, long: Boolean) {
        var v: View? = view
        while (v != null) {
            val parent = v.parent
            if (!long && parent is AdapterView<*>) { val pos = parent.getPositionForView(v); parent.performItemClick(v, pos, parent.getItemIdAtPosition(pos)); return }
            if (long && v.isLongClickable) { v.performLongClick(); return }
            if (!long && (v.hasOnClickListeners() || v is CompoundButton)) { v.performClick(); return }
            v = parent as? View
        }
        error("Nothing reacts to a ${if (long) "long press" else "tap"} on $view")
    }
}
