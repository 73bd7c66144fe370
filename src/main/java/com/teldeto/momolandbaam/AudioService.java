package com.teldeto.momolandbaam;

public class AudioService extends android.app.Service { public enum State { Preparing, Playing, Paused, Stopped } public android.os.IBinder onBind(android.content.Intent i) { return null; }
    public static void onPlaylistLoaded(final Playlist loaded) { } // replaced by the issue-6 AudioService
    public static void onPlaylistExpanded(final Playlist expanded) { } // replaced by the issue-6 AudioService
}
