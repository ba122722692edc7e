/*
 * Drives PlaylistManager by calling onStartCommand directly and reads the outcomes from three
 * places: local broadcasts caught by ServiceHost, the status read back through readStatus, and the
 * static loaded playlist. Each test builds a new service and clears the static playlist, because
 * that playlist outlives any one service instance. ServiceHost's receivers are unregistered after
 * each test, so broadcasts from one test never reach the next. The tests cover a save and load
 * round trip, load failures, expanding from resource arrays with a save afterwards, a cancel ahead
 * of a load, and saving with nothing loaded.
 */
package com.zenbetro.saadalghamdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One day in milliseconds, 86,400,000; the final long factor makes the last multiplication
     * long. It is used both to backdate creation dates and as the max-age extra.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ServiceHost host;
    private PlaylistManager manager;
    /**
     * Incremented before each command, so successive commands get start ids 1, 2, 3 and so on, as
     * the system would give them.
     */
    private int startId;

    @Before
    public void setUp() {
        host = new ServiceHost();
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // Cleared because the loaded playlist is static and would otherwise carry over from an
        // earlier test.
        PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start(String action, String fileName) {
        start(new Intent(action).putExtra(PlaylistManager.EXTRA_FILENAME, fileName));
    }

    private void start(Intent intent) {
        manager.onStartCommand(intent, 0, ++startId);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(manager);
    }

    /**
     * Waits for the ERROR broadcast and checks that both its status extra and the service's own
     * status name the expected value. It returns the intent so callers can check further extras.
     */
    private Intent awaitError(PlaylistStatus status) {
        Intent error = host.await("PlaylistManager.broadcast.ERROR");
        assertEquals(status.name(), error.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(status, status());
        return error;
    }

    /**
     * The creation date is a parameter so that tests can make a playlist old enough to be stale;
     * the other metadata is fixed.
     */
    private static Playlist playlist(String id, long dateCreated) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "prefix/");
        expander.dateCreated = dateCreated;
        expander.description = "description";
        expander.collectionId = "collection";
        expander.playlistItemId = "item";
        // The four arrays are parallel: index i of files, titles, descriptions and types together
        // form track i.
        return expander.addTracks(new String[] {"1.mp3", "2.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"audio", "audio"}).build();
    }

    /**
     * Only metadata is compared, not tracks, so it also fits the expand test, where the tracks
     * change but the metadata is expected to stay.
     */
    private static void assertSameMetadata(Playlist expected, Playlist actual) {
        assertEquals(expected.playlistId, actual.playlistId);
        assertEquals(expected.listPrefix, actual.listPrefix);
        assertEquals(expected.dateCreated, actual.dateCreated);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.collectionId, actual.collectionId);
        assertEquals(expected.playlistItemId, actual.playlistItemId);
    }

    @Test
    public void saveThenLoadGivesPlaylistBack() {
        Playlist saved = playlist("p1", System.currentTimeMillis());
        PlaylistManager.setLoadedPlaylist(saved);

        // Saves the statically loaded playlist under the file name "pl1".
        start(PlaylistManager.ACTION_SAVE, "pl1");
        host.await("PlaylistManager.broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        start(PlaylistManager.loadIntent(manager, "pl1"));
        assertEquals("p1", host.await("PlaylistManager.broadcast.PLAYLIST_LOADED")
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // A playlist created moments ago and then loaded is expected to report FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertSameMetadata(saved, loaded);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track second = loaded.tracks.get(1);
        // Joining the second track's four fields checks that each parallel array kept its order
        // through the save and the load.
        assertEquals("2.mp3 Two Second audio", second.file + " " + second.title + " " + second.description + " " + second.type);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws IOException {
        // A missing file is reported as PLAYLIST_NOT_LOADED carrying NOT_FOUND, not as an ERROR
        // broadcast.
        start(PlaylistManager.ACTION_LOAD, "nowhere");
        assertEquals(PlaylistStatus.NOT_FOUND.name(), host.await("PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(PlaylistManager.EXTRA_STATUS));

        // Written directly through PlaylistFile with a date two days back; loading it with a max
        // age of one day gives STALE, because 2 × 86,400,000 ms is more than 86,400,000 ms.
        new Playlist.PlaylistFile(playlist("p2", System.currentTimeMillis() - 2 * DAY)).save(manager, "old");
        start(new Intent(PlaylistManager.ACTION_LOAD)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "old")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DAY));
        assertEquals(PlaylistStatus.STALE.name(), host.await("PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(PlaylistManager.EXTRA_STATUS));

        // Content that is no playlist:
        Files.write(manager.getFileStreamPath("junk").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // The file exists but does not hold a playlist, so the load is expected to fail with
        // ERROR_LOADING.
        start(PlaylistManager.loadIntent(manager, "junk"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), host.await("PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(PlaylistManager.EXTRA_STATUS));
        // poll rather than await: it confirms that no LOADED broadcast was sent alongside the
        // failure, without waiting.
        assertNull(host.poll("PlaylistManager.broadcast.PLAYLIST_LOADED"));

        // A load intent with no file name is expected to send ERROR instead of
        // PLAYLIST_NOT_LOADED.
        start(new Intent(PlaylistManager.ACTION_LOAD));
        awaitError(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAddsShippedTracksUnderSourceMetadata() {
        Playlist source = playlist("p3", System.currentTimeMillis() - DAY);
        PlaylistManager.setLoadedPlaylist(source);

        // The four resource ids supply the parallel track arrays, and the file name together with
        // the save flag asks for a save after expanding.
        start(new Intent(PlaylistManager.ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("p3", host.await("PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertSameMetadata(source, expanded);
        // The expanded playlist must be the very object held in AudioService's static field, not a
        // copy.
        assertSame(expanded, AudioService.playlist);
        String[] files = manager.getResources().getStringArray(R.array.playlist_track_files);
        String[] titles = manager.getResources().getStringArray(R.array.playlist_track_titles);
        // The track count must equal the resource array length and the tracks must match index by
        // index, so the source's own two tracks are not kept.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.tracks.get(i).file);
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }
        // The save after expanding is expected to broadcast the file name taken from the expand
        // intent.
        assertEquals("expanded", host.await("PlaylistManager.broadcast.PLAYLIST_SAVED")
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));

        PlaylistManager.setLoadedPlaylist(null);
        // With nothing loaded, an expand intent with no extras is expected to fail with
        // ERROR_EXPANDING.
        start(new Intent(PlaylistManager.ACTION_EXPAND));
        awaitError(PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelStopsLoadQueuedBehindIt() throws IOException {
        new Playlist.PlaylistFile(playlist("p4", System.currentTimeMillis())).save(manager, "queued");

        // The cancel is started first, so the load after it should end as CANCELLED_LOADING
        // carrying its file name, with no LOADED broadcast.
        start(new Intent(PlaylistManager.ACTION_CANCEL));
        start(PlaylistManager.loadIntent(manager, "queued"));

        assertEquals("queued", awaitError(PlaylistStatus.CANCELLED_LOADING)
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertNull(host.poll("PlaylistManager.broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void saveWithNothingLoadedIsError() {
        // setUp cleared the static playlist, so there is nothing to save.
        start(PlaylistManager.ACTION_SAVE, "nothing");
        awaitError(PlaylistStatus.ERROR_SAVING);
    }
}
