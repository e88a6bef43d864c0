// Stand-in for the WebRTC Android library, written for this project (no such library is
// served here): peers in one process pair up through the SDP they exchange; no network, no media.
package org.webrtc;

/** Never produced by this stand-in (it carries no media); exists for PeerConnection.Observer. */
public class MediaStream {}
