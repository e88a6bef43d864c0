// Stand-in for the WebRTC Android library, written for this project (no such library is
// served here): peers in one process pair up through the SDP they exchange; no network, no media.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * One end of an in-process channel. It opens when its peer connection connects; messages go to
 * the other end's observer, in order, on the shared WebRTC thread. Delivery is always reliable
 * and ordered, whatever {@link Init} says.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        /** Never called by this stand-in. */
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private static final Object LOCK = new Object(); // guards state and other, of every channel

    private final String label;
    private State state = State.CONNECTING;
    private DataChannel other;
    private volatile Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        synchronized (LOCK) {
            return state;
        }
    }

    /** Replaces any observer registered before. */
    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    /**
     * Queues a copy of the buffer's remaining bytes for the other end (the buffer itself is not
     * moved). Returns false, sending nothing, unless the channel is OPEN.
     */
    public boolean send(Buffer buffer) {
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        boolean binary = buffer.binary;
        synchronized (LOCK) {
            if (state != State.OPEN) return false;
            DataChannel to = other;
            PeerConnection.post(() -> {
                Observer o = to.observer;
                if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
            });
            return true;
        }
    }

    /** Both ends become CLOSED; messages sent before are still delivered. */
    public void close() {
        synchronized (LOCK) {
            setState(State.CLOSED);
            if (other != null) other.setState(State.CLOSED);
        }
    }

    /** Closes the channel; this end's observer hears nothing more. */
    public void dispose() {
        close();
        observer = null;
    }

    boolean pairable() {
        synchronized (LOCK) {
            return other == null && state == State.CONNECTING;
        }
    }

    /** Links two new ends and opens both (or closes b if a was closed meanwhile). */
    static void open(DataChannel a, DataChannel b) {
        synchronized (LOCK) {
            if (a.state != State.CONNECTING) {
                b.setState(State.CLOSED);
                return;
            }
            a.other = b;
            b.other = a;
            a.setState(State.OPEN);
            b.setState(State.OPEN);
        }
    }

    /** Caller holds LOCK. A closed channel stays closed. */
    private void setState(State s) {
        if (state == s || state == State.CLOSED) return;
        state = s;
        PeerConnection.post(() -> {
            Observer o = observer;
            if (o != null) o.onStateChange();
        });
    }
}
