/*
 * Runs PlaylistManager through start intents and checks the broadcasts it sends, the current
 * playlist and the status it records. Before each test a one-track playlist is built with
 * PlaylistExpander and set as current, so saves have something to write. Tests pass through save,
 * load, expand and cancel, including the ways a load or expansion can fail.
 */
package com.fenvavio.AbdullahAlFarwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from this prefix; extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.";
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // The expander fixes the id "list-1" and the artist "Teacher", which later loads and
        // expansions are expected to keep.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Lessons");
        expander.artist = "Teacher";
        PlaylistManager.setCurrentPlaylist(
                expander.expand(new String[] {"one.mp3"}, new String[] {"One"}, new String[] {"First"},
                        new String[] {"audio/mpeg"}).build());
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, host.app,
                PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        host.start(intent("SAVE", "saved.json"));
        assertEquals("saved.json", host.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // The current playlist is cleared, so anything found after the load must have come from
        // the file.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(PlaylistManager.createLoadIntent(host.app, "saved.json"));
        assertEquals("list-1", host.last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Teacher", loaded.artist);
        assertEquals("First", loaded.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadsThatFindNoPlaylist() throws Exception {
        host.start(intent("SAVE", "old.json"));
        // Waiting 20 ms makes the file older than the 10 ms maximum age below, so the load reports
        // STALE.
        Thread.sleep(20);
        host.start(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", host.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        host.start(intent("LOAD", "absent.json"));
        assertEquals("NOT_FOUND", host.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Text that is not a valid playlist ends as ERROR_LOADING and is still reported through
        // PLAYLIST_NOT_LOADED.
        try (OutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("[not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        host.start(intent("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", host.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported through the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", host.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandMakesATrackPerFileAndSaves() {
        // Each resource array gives one field per track, and SAVE_AFTER_EXPANDING writes the
        // result to the named file.
        host.start(intent("EXPAND", "expanded.json").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("list-1", host.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // One track is made for each title, so the track count equals the title array's length.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("Teacher", expanded.artist);
        // The expanded playlist is the same object that AudioService plays from.
        assertSame(expanded, AudioService.playlist);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
        // The save that follows the expansion leaves SAVED as the final status.
        assertEquals(PlaylistStatus.SAVED, status());

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist and no resource ids the expansion fails, and the save after it
        // has nothing to write.
        host.start(intent("EXPAND", ""));
        assertEquals("ERROR_EXPANDING", host.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        host.start(intent("SAVE", "none.json"));
        assertEquals("ERROR_SAVING", host.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheNextLoad() {
        host.start(intent("SAVE", "cancelled.json"));
        // CANCEL is sent while nothing is running, yet the test expects it to end the load that
        // comes next.
        host.start(new Intent(PREFIX + "action.CANCEL", null, host.app,
                PlaylistManager.class));
        // Clears the save and cancel broadcasts, so last only sees the load's result.
        host.broadcasts.clear();
        host.start(intent("LOAD", "cancelled.json"));

        assertEquals("CANCELLED_LOADING", host.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(host.last(PREFIX + "broadcast.PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
