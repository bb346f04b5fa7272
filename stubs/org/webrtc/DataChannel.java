// Stand-in for org.webrtc.DataChannel (WebRTC Android SDK): the stand-in peer connections open no data
// channels, so none is ever handed to an observer.
package org.webrtc;

public class DataChannel {
}
