/*
 * Runs playlist file work on an IntentService worker thread: it loads a saved playlist, expands
 * the loaded playlist with tracks from string-array resources, and saves a playlist to a file.
 * Requests arrive as Intents naming an action and are handled one at a time in onHandleIntent;
 * load, expand and save each report their outcome through a LocalBroadcastManager broadcast.
 * Progress is kept both in the status field and in a private SharedPreferences file, so the static
 * readStatus helpers can report it to other components. The latest loaded or expanded playlist
 * lives in a static field. A CANCEL request is caught in onStartCommand on the main thread, before
 * it is queued.
 */
package com.zenbetro.saadalghamdi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening to long. It is used only
     * when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24*60*60*1000; // 1 day
    private static final String ACTION_PREFIX = "com.zenbetro.saadalghamdi.Audioplayer_1596440656_02901aff85.";
    /**
     * Public, unlike ACTION_PREFIX, and shorter, so extra keys do not share the action strings'
     * longer prefix.
     */
    public static final String EXTRA_PREFIX = "com.zenbetro.saadalghamdi.";
    // Name of the SharedPreferences file holding the status:
    private static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";

    // Actions supported for this service:
    static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand as soon as it is delivered; its queued copy does nothing in
     * onHandleIntent.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    // Intent extra data keys
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras are read with a default of 0 and passed straight to
     * Resources.getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the file name extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Absent means one day; 0 or a negative value disables the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name, so receivers can tell which failure occurred.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    // Broadcasts sent out by this service:
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finished without a playlist (stale, missing or failed); it carries the
     * status so the reason is known.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the result of one request is still available to a later request, and to
     * getLoadedPlaylist callers, even after this service instance is destroyed.
     */
    private static Playlist loadedPlaylist;
    /**
     * playlistFile, expander, cancelled and status are volatile because onStartCommand and
     * onDestroy on the main thread write them while onHandleIntent reads them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    // Setting "cancelled" to true will either cause onHandleIntent to cancel the currently running op (if started)
    // or to reject it (if not yet started):
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to SharedPreferences by setStatus; broadcasts read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("PlaylistManager");
    }

    /**
     * Builds a LOAD request; the caller still has to pass it to startService.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // specifying "0" means to always load whatever file is found, regardless of its age
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, FAILED or stale. A cancelled
     * file sets no status here; a FAILED one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned before load starts so that onStartCommand or onDestroy can mark this same
        // object cancelled while it runs.
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // Age is measured from when loading began, so time spent reading the file is not
            // counted.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                long fileAge = now - this.playlistFile.dateCreated;
                // We return file playlists only if they're no older than a positive maxAgeMillis:
                if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException ex) {
            // This catch must stay before the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any ContextWrapper and while no
     * service instance exists; UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored string only ever comes from status.name() in saveStatus, so valueOf finds
            // a matching constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast constant above begins with this string, so a receiver can
        // match on it.
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    private void savePlaylist(Playlist mediaList, String fileName) {
        // A null or empty name, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast, without touching any file.
        if (mediaList == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Held in playlistFile so onDestroy can see it; onDestroy leaves it uncancelled while
            // status is SAVING.
            this.playlistFile = new Playlist.PlaylistFile(mediaList);

            boolean success = false;
            try {
                this.playlistFile.save(this, fileName);
                // Set only after save returns without an IOException, so SAVED and the saved
                // broadcast happen only on success.
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!success) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }

    }

    /**
     * Callers must call this before broadcastError, because the error broadcast includes the
     * current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

      private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                // commit writes synchronously, so a readStatus call made after this returns
                // already sees the new value.
                prefsEditor.commit();
            }
        }
      }

    private void broadcastError(String fileName, String relatedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, which is why every caller sets the failure status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (relatedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, relatedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        // These checks read the persisted status, so they reflect the last request of any
        // instance, including one that was stopped mid-operation.
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status  == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status  == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain the LocalBroadcastManager singleton using this Context:
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist file that is being saved is not cancelled:
        if (status != PlaylistStatus.SAVING) {
            // Only a file still PENDING or RUNNING is marked CANCELLED; a finished one keeps its
            // state.
            if (this.playlistFile != null) {
                if (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING) {
                    // If the file operation is still in progress, cancel it:
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, including during SAVING.
        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                // If the obj is still in the process of being built, cancel it:
                this.expander.cancel();
            }
        }

        // Called after the cancellation flags are set, so the worker sees them as soon as the
        // service shuts down.
        super.onDestroy();

    }


    // This gets executed on the worker thread of the IntentService:
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // IntentService may pass a null intent; nothing is done and no status is written.
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Persist the status so that callers can check it:
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Intents built by loadIntent carry 0, so the one-day default applies only to intents
            // without the extra.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            // Fails before any file access; getStringExtra returns null when the extra is absent.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Any cancel source wins over the load result, even if a playlist was built, and it is
            // reported as an error rather than as loaded.
            if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else {
                if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only when loading succeeded; a failed load
                    // keeps the previous one.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {
                    // Still broadcast a "not loaded" action, so the receiver knows that no playlist was loaded:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }

            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy, so a concurrent setLoadedPlaylist call cannot change the source
            // partway through expansion.
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null) {
                // There is no loaded playlist that could be expanded:
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String loadedPlaylistId = sourcePlaylist.playlistId;
            int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean storePlaylistAfterExpanding = false;
            // A null file name passes this test, so the save flag is read; savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(fileName)) {
                storePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist playlist = null;
            // A cancel seen before the expander is created skips the resource lookups entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else {
                Resources res = this.getResources();
                if (res != null) {
                    // Stored in the field before the slower array lookups, so a cancel arriving
                    // during expansion can reach it.
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.listPrefix);
                    String[] filesResources = res.getStringArray(trackFilesResId);
                    String[] titlesResources = res.getStringArray(trackTitlesResId);
                    String[] descriptionResources = res.getStringArray(trackDescriptionsResId);
                    String[] trackTypeResources = res.getStringArray(trackTypesResId);

                    Playlist.PlaylistExpander playlistExpander = this.expander;
                    // Copies the source's metadata onto the expander, so the built playlist keeps
                    // the original creation date, description and ids.
                    playlistExpander.dateCreated = sourcePlaylist.dateCreated;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.collectionId = sourcePlaylist.collectionId;
                    playlistExpander.playlistItemId = sourcePlaylist.playlistItemId;
                    playlist = playlistExpander
                            .addTracks(filesResources, titlesResources, descriptionResources, trackTypeResources).build();
                }
            }

            // Checked again after build, because a cancel can arrive while tracks are being added.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else {

                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before the EXPANDED broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify the waiting Activity, in order to use all tracks ASAP:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE request
                    // writes the full track list.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (storePlaylistAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so receivers get the tracks without
                        // waiting for the file write; this moves status to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }

            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded, savePlaylist turns this SAVING into ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }

    }

    // This gets executed on the UI Thread of the service:
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs before the intent is queued, so a request already running on the worker
                // sees the flag at once.
                cancelled = true;
                if (this.playlistFile != null) {
                    // A file operation in progress sees its own state change and stops; the
                    // expander is cancelled through its own method.
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stops the service, which leads to onDestroy and its own cancellation checks.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, including CANCEL, which is then
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }


}
