/*
 * Stand-in (stubs/): org.webrtc.MediaStream, since the served class needs WebRTC's native library. It replaces the
 * served class in the build, with the members the app calls: a named list of tracks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) { this.id = id; }

    public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }

    public boolean removeTrack(VideoTrack track) { return videoTracks.remove(track); }

    public String getId() { return id; }

    public void dispose() { videoTracks.clear(); }

    @Override
    public String toString() { return "[" + id + ":V" + videoTracks.size() + "]"; }
}
