/*
 * Streams this device's system audio to another device over a WebRTC data channel, using the
 * Firebase Realtime Database under "rooms/<id>" for signaling. The emitter path runs through
 * startStreaming: it builds the peer connection with an "audio" channel, starts the capturer and a
 * sender thread, publishes an offer, listens for the answer and the answer's ICE candidates, and
 * broadcasts the room code. The receiver path runs through joinRoom: it reads the offer, writes an
 * answer, applies the emitter's candidates, and plays each incoming binary message through an
 * AudioTrack. The volatile flags isTransmitting and isReceiving gate sending and playback. Each
 * database listener leaves a removal closure in dbListeners, and stop or stopStreamingOnly runs
 * those closures.
 */
package com.example.alessamusicplayer

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.nio.ByteBuffer
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * One instance acts as either emitter or receiver at a time; stop nulls the factory, connection
 * and room, so the next startStreaming or joinRoom builds them again.
 */
class WebRTCManager(private val context: Context) {

    /**
     * Key of the session under "rooms"; startStreaming sets it to a six-digit code and joinRoom to
     * the given id. Database paths and the ICE callback read it with !!, so it must be set before
     * setupPeerConnection or any listener runs.
     */
    private var roomId: String? = null

    /**
     * Created lazily by createFactory and disposed only by stop, so it survives stopStreamingOnly.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    /**
     * The emitter creates this channel itself; the receiver gets it through onDataChannel.
     */
    private var dataChannel: DataChannel? = null
    /**
     * Playback sink, created only on the receiving side by setupAudioPlayer.
     */
    private var audioTrack: AudioTrack? = null
    private var audioSender: Thread? = null
    // Set on the main thread and read by the sender loop and the channel's callbacks.
    @Volatile private var isTransmitting = false
    /**
     * Gates playAudioData: setupAudioPlayer sets it once the track plays, and stop or a closed
     * channel clears it.
     */
    @Volatile private var isReceiving = false
    // Removes each database listener of the running session, called when it stops.
    private val dbListeners = mutableListOf<() -> Unit>()

    /**
     * Built from the consent result passed to startStreaming and stopped by both stop methods.
     */
    private var mediaProjection: MediaProjection? = null
    private var audioCapturer: SystemAudioCapturer? = null

    /**
     * Signaling tree: rooms/<id> holds offer, answer, offerCandidates and answerCandidates.
     */
    private val dbRef = FirebaseDatabase.getInstance().getReference("rooms")
    /**
     * Used to show the Toast from the main thread, because the connection observer's callbacks run
     * elsewhere.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "WebRTCManager"

        // Configuración estándar Android
        private const val SAMPLE_RATE = 48000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    /**
     * Each construction initializes WebRTC for the process before any factory is built.
     */
    init {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)
        Log.d(TAG, "✅ WebRTC initialized")
    }

    private fun createFactory() {
        // Default builder with no extra options; the audio goes over the data channel, not through
        // a media track.
        peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        Log.d(TAG, "✅ PeerConnectionFactory created")
    }

    /**
     * resultCode and data are the MediaProjection consent result. The factory and roomId must
     * exist before setupPeerConnection, because ICE candidates are written under roomId as soon as
     * gathering starts.
     */
    fun startStreaming(resultCode: Int, data: Intent) {
        if (peerConnectionFactory == null) createFactory()

        // An existing code is kept, for example after stopStreamingOnly, which leaves roomId set.
        // Otherwise a value from 100000 to 999999 inclusive is drawn, so the code always has six
        // digits.
        roomId = roomId ?: (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
        Log.d(TAG, "🎙️ Starting streaming with room ID: $roomId")

        // The data channel is created here, before createOffer, so the offer already negotiates
        // it.
        setupPeerConnection(true)

        // Iniciar captura de audio del sistema
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // Capture runs only on API 29 and above. On older devices the offer is still
            // published, but nothing is sent.
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)

            audioCapturer = SystemAudioCapturer(context, mediaProjection!!, peerConnectionFactory!!)
            audioCapturer!!.start()
            Log.d(TAG, "✅ Audio capturer started")

            // Iniciar transmisión de audio
            startAudioTransmission()
        }

        // Crear offer usando DataChannel
        peerConnection!!.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {
                // Reuses this observer, so the set result lands in onSetSuccess or onSetFailure.
                // The offer is written right away and does not wait for that result; its type is
                // stored in canonical form ("offer").
                peerConnection!!.setLocalDescription(this, desc)
                dbRef.child(roomId!!).child("offer").setValue(
                    hashMapOf("sdp" to desc?.description, "type" to desc?.type?.canonicalForm())
                )
                Log.d(TAG, "✅ Offer created and sent to Firebase")
            }
            override fun onSetSuccess() {
                Log.d(TAG, "✅ Local description set")
            }
            override fun onCreateFailure(error: String?) {
                Log.e(TAG, "❌ Create offer failed: $error")
            }
            override fun onSetFailure(error: String?) {
                Log.e(TAG, "❌ Set description failed: $error")
            }
        }, MediaConstraints())

        // Both listeners are attached after createOffer is queued, and each registers a removal
        // closure in dbListeners.
        listenForData("answerCandidates")
        listenForAnswer()

        // setPackage limits the broadcast to this app; the "code" extra carries the room id that a
        // receiver passes to joinRoom.
        val intent = Intent("com.example.alessamusicplayer.CODE_GENERATED")
        intent.putExtra("code", roomId)
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Sets roomId before building the connection so candidate writes have a path. It prepares the
     * AudioTrack before any message can arrive.
     */
    fun joinRoom(id: String) {
        roomId = id
        if (peerConnectionFactory == null) createFactory()

        Log.d(TAG, "👂 Joining room: $id")

        setupPeerConnection(false)
        setupAudioPlayer()

        // A one-time read: if no offer exists yet, it only logs and does not retry. The candidate
        // listener below is still attached.
        dbRef.child(id).child("offer").get().addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                // Only the "sdp" field is read; the stored type is ignored and OFFER is assumed.
                val offer = SessionDescription(
                    SessionDescription.Type.OFFER,
                    snapshot.child("sdp").value.toString()
                )

                peerConnection!!.setRemoteDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        Log.d(TAG, "✅ Remote description set, creating answer")
                        // The answer can only be created after the remote offer is set, which is
                        // why it is nested in onSetSuccess.
                        peerConnection!!.createAnswer(object : SdpObserver {
                            override fun onCreateSuccess(desc: SessionDescription?) {
                                peerConnection!!.setLocalDescription(this, desc)
                                dbRef.child(id).child("answer").setValue(
                                    hashMapOf("sdp" to desc?.description, "type" to desc?.type?.canonicalForm())
                                )
                                Log.d(TAG, "✅ Answer created and sent")
                            }
                            override fun onSetSuccess() {
                                Log.d(TAG, "✅ Answer set as local description")
                            }
                            override fun onCreateFailure(error: String?) {
                                Log.e(TAG, "❌ Create answer failed: $error")
                            }
                            override fun onSetFailure(error: String?) {
                                Log.e(TAG, "❌ Set answer failed: $error")
                            }
                        }, MediaConstraints())
                    }
                    // Set operations never report creation, so this callback stays empty.
                    override fun onCreateSuccess(desc: SessionDescription?) {}
                    override fun onCreateFailure(error: String?) {
                        Log.e(TAG, "❌ Failed to set remote: $error")
                    }
                    override fun onSetFailure(error: String?) {
                        Log.e(TAG, "❌ Set remote failed: $error")
                    }
                }, offer)
            } else {
                Log.e(TAG, "❌ Room not found in Firebase")
            }
        }

        // The receiver writes the answer itself, so it listens only for the emitter's candidates.
        listenForData("offerCandidates")
    }

    private fun setupPeerConnection(isEmitter: Boolean) {
        // Only STUN servers are listed, so the peers must reach each other directly or through NAT
        // traversal.
        val iceServers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
        )

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        // A connection kept by stopStreamingOnly is released before it is replaced.
        peerConnection?.dispose()
        peerConnection = peerConnectionFactory!!.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                // Each local candidate gets its own push key under its role's path, and the peer
                // reads from that path. A null candidate produces no write.
                override fun onIceCandidate(candidate: IceCandidate?) {
                    candidate?.let {
                        val path = if (isEmitter) "offerCandidates" else "answerCandidates"
                        dbRef.child(roomId!!).child(path).push().setValue(
                            hashMapOf("sdp" to it.sdp, "sdpMid" to it.sdpMid, "sdpMLineIndex" to it.sdpMLineIndex)
                        )
                        Log.d(TAG, "📤 ICE candidate sent: $path")
                    }
                }

                // Fires only on the receiver, since the emitter opened the channel. The field is
                // replaced and the shared observer is attached so onMessage can play audio.
                override fun onDataChannel(dc: DataChannel?) {
                    dc?.let {
                        Log.d(TAG, "📥 DataChannel received: ${it.label()}")
                        dataChannel = it
                        setupDataChannelListeners()
                    }
                }

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                    Log.d(TAG, "🔌 ICE Connection State: $state")
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED -> {
                            Log.d(TAG, "✅ CONECTADO - Audio debería fluir ahora")
                            // Only the emitter shows the Toast; the receiver only logs.
                            if (isEmitter) {
                                handler.post {
                                    Toast.makeText(context, "✅ Conexión establecida", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        PeerConnection.IceConnectionState.DISCONNECTED,
                        PeerConnection.IceConnectionState.FAILED -> {
                            Log.e(TAG, "❌ Conexión perdida o fallida")
                        }
                        else -> {}
                    }
                }

                override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
                    Log.d(TAG, "📡 Signaling State: $signalingState")
                }

                // Métodos no usados en DataChannel
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onRenegotiationNeeded() {
                    Log.d(TAG, "🔄 Renegotiation needed")
                }
                override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                    Log.d(TAG, "🎵 Track added (not used in DataChannel mode)")
                }
            }
        )

        // Crear DataChannel si es emisor
        if (isEmitter) {
            // With unordered delivery and no retransmits, lost or late chunks are dropped instead
            // of holding back later audio.
            dataChannel = peerConnection!!.createDataChannel("audio", DataChannel.Init().apply {
                ordered = false  // No necesitamos orden estricto
                maxRetransmits = 0  // Sin retransmisiones para audio en tiempo real
            })
            setupDataChannelListeners()
            Log.d(TAG, "✅ DataChannel created for audio transmission")
        }
    }

    /**
     * One observer serves both roles. onStateChange reads the dataChannel field, not the channel
     * that raised the event.
     */
    private fun setupDataChannelListeners() {
        dataChannel?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(amount: Long) {}

            override fun onStateChange() {
                val state = dataChannel?.state()
                Log.d(TAG, "📡 DataChannel State: $state")
                when (state) {
                    DataChannel.State.OPEN -> {
                        Log.d(TAG, "✅ DataChannel ABIERTO - Listo para transmitir")
                        // On the emitter, the sender loop skips sending until the channel is OPEN,
                        // so this is when chunks start going out.
                        isTransmitting = true
                    }
                    DataChannel.State.CLOSED -> {
                        Log.d(TAG, "❌ DataChannel cerrado")
                        // Clearing both flags ends the sender loop at its next check and makes
                        // playAudioData drop anything still arriving.
                        isTransmitting = false
                        isReceiving = false
                    }
                    else -> {}
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer?) {
                buffer?.let {
                    if (it.binary) {
                        // Recibir audio binario y reproducirlo
                        val data = ByteArray(it.data.remaining())
                        it.data.get(data)
                        playAudioData(data)
                    }
                }
            }
        })
    }

    /**
     * Each captured chunk goes out as one binary message. When there is no data or the channel is
     * not OPEN, the loop sleeps 10 ms. An interrupt during that sleep throws InterruptedException,
     * which is logged, and then the loop re-checks isTransmitting and ends.
     */
    private fun startAudioTransmission() {
        isTransmitting = true
        audioSender = Thread {
            Log.d(TAG, "🎙️ Audio transmission thread started")
            // The loop also ends if audioCapturer becomes null, which stopStreamingOnly and stop
            // cause.
            while (isTransmitting && audioCapturer != null) {
                try {
                    val audioData = audioCapturer!!.getAudioData()
                    if (audioData != null && dataChannel?.state() == DataChannel.State.OPEN) {
                        // Enviar audio por DataChannel
                        val buffer = ByteBuffer.wrap(audioData)
                        dataChannel?.send(DataChannel.Buffer(buffer, true))

                        // Log periódico
                        if (System.currentTimeMillis() % 1000 < 50) {
                            Log.d(TAG, "📤 Sending ${audioData.size} bytes")
                        }
                    } else {
                        Thread.sleep(10)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error sending audio", e)
                }
            }
            Log.d(TAG, "🛑 Audio transmission thread stopped")
        }
        audioSender?.start()
    }

    private fun setupAudioPlayer() {
        // Double the minimum stream buffer, to absorb uneven arrival; for example, a minimum of
        // 3840 bytes gives 7680.
        val bufferSize = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO,
            AUDIO_FORMAT
        ) * 2

        @Suppress("DEPRECATION")
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AUDIO_FORMAT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        // Playback starts before any data arrives, and isReceiving is set only after play() is
        // called.
        audioTrack?.play()
        isReceiving = true
        Log.d(TAG, "🔊 AudioTrack configured and playing")
    }

    private fun playAudioData(data: ByteArray) {
        // Chunks arriving while the track is not playing are dropped. In stream mode write runs on
        // the data channel's callback thread, so a full buffer delays the next message.
        if (isReceiving && audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack?.write(data, 0, data.size)

            // Log periódico
            if (System.currentTimeMillis() % 1000 < 50) {
                Log.d(TAG, "🔊 Playing ${data.size} bytes")
            }
        }
    }

    /**
     * onChildAdded fires for children already stored and for new ones, so candidates written
     * before this call are applied too. A missing sdpMLineIndex turns into "null", toInt throws,
     * and that candidate is logged and skipped.
     */
    private fun listenForData(path: String) {
        val ref = dbRef.child(roomId!!).child(path)
        ref.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    val candidate = IceCandidate(
                        snapshot.child("sdpMid").value.toString(),
                        snapshot.child("sdpMLineIndex").value.toString().toInt(),
                        snapshot.child("sdp").value.toString()
                    )
                    peerConnection?.addIceCandidate(candidate)
                    Log.d(TAG, "📥 ICE candidate added from: $path")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error adding ICE candidate", e)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "❌ Firebase error: ${error.message}")
            }
        }).let { l -> dbListeners.add { ref.removeEventListener(l) } }
    }

    private fun listenForAnswer() {
        val ref = dbRef.child(roomId!!).child("answer")
        // Fires once with the current value and again on each change. Before the receiver writes
        // an answer, exists() is false and nothing happens.
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    try {
                        val answer = SessionDescription(
                            SessionDescription.Type.ANSWER,
                            snapshot.child("sdp").value.toString()
                        )
                        peerConnection?.setRemoteDescription(object : SdpObserver {
                            override fun onSetSuccess() {
                                Log.d(TAG, "✅ Answer received and set")
                            }
                            override fun onCreateSuccess(desc: SessionDescription?) {}
                            override fun onCreateFailure(error: String?) {}
                            override fun onSetFailure(error: String?) {
                                Log.e(TAG, "❌ Failed to set answer")
                            }
                        }, answer)
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ Error processing answer", e)
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "❌ Firebase error: ${error.message}")
            }
        }).let { l -> dbListeners.add { ref.removeEventListener(l) } }
    }

    /**
     * Runs each removal closure and then clears the list, so a second call does nothing.
     */
    private fun removeDbListeners() {
        dbListeners.forEach { it() }
        dbListeners.clear()
    }

    /** Detener streaming completamente */
    fun stop() {
        Log.d(TAG, "🛑 Stopping WebRTC")

        // The flags are cleared first, so the sender loop and playback stop at their next check;
        // the interrupt wakes a loop sleeping 10 ms.
        isTransmitting = false
        isReceiving = false

        audioSender?.interrupt()
        audioSender = null

        // Deleting the room node means a later joinRoom with this code finds no offer.
        roomId?.let { dbRef.child(it).removeValue() }
        removeDbListeners()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioCapturer?.stop()
        }
        dataChannel?.close()
        peerConnection?.dispose()
        audioTrack?.stop()
        audioTrack?.release()
        // The factory is disposed after the connection it created.
        peerConnectionFactory?.dispose()
        mediaProjection?.stop()

        dataChannel = null
        peerConnection = null
        peerConnectionFactory = null
        audioCapturer = null
        roomId = null

        Log.d(TAG, "✅ Stopped completely")
    }

    /** Pausar streaming temporalmente */
    fun pauseStreaming() {
        // Only the flag changes: the sender thread leaves its loop and ends, while capture and the
        // connection keep running.
        isTransmitting = false
        Log.d(TAG, "⏸️ Streaming paused")
    }

    /** Reanudar streaming después de pausa */
    fun resumeStreaming() {
        // Has no effect unless the capturer exists and the channel is OPEN. The isAlive check
        // avoids starting a second sender while the old loop is still finishing.
        if (audioCapturer != null && dataChannel?.state() == DataChannel.State.OPEN) {
            isTransmitting = true
            if (audioSender?.isAlive != true) startAudioTransmission()
            Log.d(TAG, "▶️ Streaming resumed")
        }
    }

    /** Detener SOLO la transmisión (captura de audio), SIN destruir streaming */
    fun stopStreamingOnly() {
        // Keeps the factory, the peer connection and roomId. A following startStreaming reuses the
        // same room code, and setupPeerConnection disposes the old connection before building a
        // new one.
        Log.d(TAG, "🛑 Stopping ONLY transmission")

        isTransmitting = false

        audioSender?.interrupt()
        audioSender = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioCapturer?.stop()
            audioCapturer = null
        }

        // The closed channel is nulled here, so resumeStreaming has no effect until startStreaming
        // runs again.
        dataChannel?.close()
        dataChannel = null

        roomId?.let { dbRef.child(it).removeValue() }
        removeDbListeners()

        mediaProjection?.stop()
        Log.d(TAG, "✅ Audio capture stopped")
    }
}
