// Stand-in for the device's audio service where Robolectric's leaves it out: it accepts the audio
// policy that playback capture (AudioPlaybackCaptureConfiguration on a screen-capture projection)
// registers, so the capture AudioRecord can be built; what it records is ShadowAudioRecord's source.
package host

import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@Implements(AudioManager::class)
class AudioPolicyShadow : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("capture-${System.identityHashCode(policy)}")
            return AudioManager.SUCCESS
        }
    }
}
