// Stand-in for the WebRTC Android library, written for this project (no such library is
// served here): peers in one process pair up through the SDP they exchange; no network, no media.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static volatile boolean initialized;
    private volatile boolean disposed;

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {}

        /** @throws IllegalStateException if {@link #initialize} was not called first */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The configuration is accepted and ignored. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed");
        return new PeerConnection(observer);
    }

    /** Peer connections made earlier are not affected. */
    public void dispose() {
        disposed = true;
    }
}
