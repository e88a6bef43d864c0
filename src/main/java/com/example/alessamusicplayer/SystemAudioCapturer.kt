package com.example.alessamusicplayer

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection

import org.webrtc.PeerConnectionFactory

/**
 * Captures what the device plays through the screen-capture projection, as 48 kHz stereo 16-bit
 * PCM, the format WebRTCManager's sender loop sends and its listeners play.
 */
class SystemAudioCapturer(
    private val context: Context,
    private val mediaProjection: MediaProjection,
    private val peerConnectionFactory: PeerConnectionFactory
) {
    private var audioRecord: AudioRecord? = null
    private val bufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(3840)

    // RECORD_AUDIO is declared in the manifest; playback capture needs it.
    @SuppressLint("MissingPermission")
    fun start() {
        val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        audioRecord = AudioRecord.Builder()
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
            .setBufferSizeInBytes(bufferSize * 2)
            .setAudioPlaybackCaptureConfig(config)
            .build()
        audioRecord?.startRecording()
    }

    /** The next block of captured PCM, or null when nothing was read. */
    fun getAudioData(): ByteArray? {
        val record = audioRecord ?: return null
        val buffer = ByteArray(bufferSize)
        val read = record.read(buffer, 0, buffer.size)
        return if (read > 0) buffer.copyOf(read) else null
    }

    fun stop() {
        try { audioRecord?.stop() } catch (e: IllegalStateException) {}
        audioRecord?.release()
        audioRecord = null
    }
}
