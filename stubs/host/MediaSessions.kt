// The system's side of media sessions, which Robolectric leaves out (its session binders do nothing): a
// lock screen, a headset or the notification's media controls reach a session through its token, and the
// system hands each command to the session's callback stub, which runs the app's callback on its handler.
package host

import android.content.Intent
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.os.Handler
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(MediaSession::class)
class MediaSessions : ShadowMediaSession() {
    @RealObject private lateinit var real: MediaSession

    @Implementation fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        val session = reflector(SessionReflector::class.java, real)
        session.setCallback(callback, handler); stubs[real.sessionToken] = session.getCallbackStub()
    }

    @ForType(MediaSession::class) interface SessionReflector {
        @Direct fun setCallback(callback: MediaSession.Callback?, handler: Handler?)
        @Accessor("mCbStub") fun getCallbackStub(): ISessionCallback
    }

    /** One session's controls as the system sends them (from System UI); the app's callback runs when the main looper does. */
    class Controls(private val stub: ISessionCallback) {
        private val from = "com.android.systemui"
        fun play() = stub.onPlay(from, 0, 1000)
        fun pause() = stub.onPause(from, 0, 1000)
        fun next() = stub.onNext(from, 0, 1000)
        fun previous() = stub.onPrevious(from, 0, 1000)
        fun seekTo(ms: Long) = stub.onSeekTo(from, 0, 1000, ms)
        fun mediaButton(keyCode: Int) = stub.onMediaButton(from, 0, 1000, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, null)
    }

    companion object {
        private val stubs = HashMap<MediaSession.Token, ISessionCallback>()
        /** The controls that the system reaches through this session token. */
        fun controls(token: MediaSession.Token) = Controls(stubs.getValue(token))
    }
}
