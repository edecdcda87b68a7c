/*
 * Serves playlist requests. LOAD reads a saved file and checks its age, EXPAND rebuilds the
 * current playlist with tracks from string-array resources, and SAVE writes the current playlist.
 * A successful load or expansion replaces the static current playlist and hands it to
 * AudioService. CANCEL reaches the running request from the main thread through the storage and
 * expander fields and the cancelled flag, and onDestroy cancels what is still pending or running
 * unless a save is under way. Every outcome is stored as a PlaylistStatus before its broadcast is
 * sent.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, save and expand requests one at a time on the IntentService worker thread. Each step
 * writes its status to shared preferences, so other components can read it through getStatus even
 * when no instance is running. Results go out as local broadcasts.
 */
public class PlaylistManager extends IntentService {

    /**
     * The key of the single status entry; getStatus and persistStatus must use the same one.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Volatile because the worker thread assigns these per request while onStartCommand and
     * onDestroy read them on the main thread; a cancel reaches only the most recent objects.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * Assigned in onCreate, which runs before any request, and used by every send method.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The preferences file read by the static getStatus and written by persistStatus; renaming it
     * loses the stored status.
     */
    private static final String SHARED_PREF_NAME = "com.example_apps.ExampleUser.Audioplayer_1599778332_090c585750.PlaylistManager";

    private static final String FILENAME_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.FILENAME";

    /**
     * Request actions and broadcast actions share this prefix, and getActionPrefix returns it to
     * other classes.
     */
    private static final String ACTION_PREFIX = "com.example_apps.ExampleUser.Audioplayer_1599778332_090c585750.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Read with getLongExtra, so a value stored as an int is ignored and the one-day default is
     * used.
     */
    private static final String MAX_AGE_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource ids must name string arrays of equal length, one entry per track.
     */
    private static final String FILES_RES_ID_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for EXPAND, and only when the filename is not empty.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.example_apps.ExampleUser.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Default maximum age of a loaded playlist: one day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and outlives the service. The loaded and expanded
     * broadcasts replace it.
     */
    private static Playlist currentPlaylist ;
    /**
     * Only a cancel request sets this, and nothing clears it. It therefore stays set
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * null until a load or an expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so it works with no instance running; the last stored status
     * stays until a later request changes it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets another component install the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved timestamp is
     * accepted. The one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent with the component set, so only this service receives it; the data is
        // null.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    public PlaylistManager() {
        // The name is given to the worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // by one. A cancel queued behind a running load would only be seen after that load
        // finished. The cancel intent is still queued by super, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag also covers a request whose helper does not exist yet, such as an expand
            // that has not reached its cancelled check.
            cancelled = true;
            if (null != playlistStorage) {
                // Written directly because moveTo is private; load sees it at its next line check.
                playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // Asks for the service to end; onDestroy then runs on the main thread and cancels any
            // helper still pending or running.
            stopSelf();
        }
        // super still queues the cancel intent and returns IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A storage object still pending or running is cancelled unless a save is under way. This
        // keeps a save from being abandoned partway.
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null)
                && ((playlistStorage.state == Playlist.PlaylistStorage.StorageState.PENDING)
                        || (playlistStorage.state == Playlist.PlaylistStorage.StorageState.RUNNING))) {
            playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        // Unlike the storage, the expander is cancelled whatever the status.
        if ((playlistExpander != null)
                && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                        || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist = null;
        String filename = "";
        // These defaults are sent unchanged on the early error paths. The load branch never sets
        // playlistId, so its broadcasts carry no playlist id.
        long maxAgeMillisecs = 0L;
        String playlistId = null;
        // IntentService can deliver a null intent; there is nothing to do then.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoadingOrExpanding is true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(FILENAME_EXTRA);
            maxAgeMillisecs = intent.getLongExtra(
                    MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename fails at once with ERROR_LOADING. The error broadcast then
            // carries only the status, because both extras are null.
            boolean missingFilename = ((filename == null) || "".equals(filename));
            if (missingFilename) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, playlistId);
                return;
            }
            // loadPlaylist sets every status except CANCELLED_LOADING itself.
            newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked only after the load returns. Any of the three flags reports
            // CANCELLED_LOADING, even if a playlist was read.
            if ((cancelled)
                    || ((playlistStorage != null) && (playlistStorage.isCancelled()))
                    || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, playlistId);
                return;
            }
            if (null != newPlaylist) {
                // This also makes the playlist current; FRESH was already set by loadPlaylist.
                sendPlaylistLoadedBroadcast(newPlaylist, filename);
            } else {
                // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                sendPlaylistNotLoadedBroadcast(filename);
            }



        } else {
            if (ACTION_EXPAND.equals(action)) {
                // Set before the checks, so any failure below replaces EXPANDING with
                // ERROR_EXPANDING or CANCELLED_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already made current by a load.
                if (null == currentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Both extras are null, so the broadcast carries only ERROR_EXPANDING.
                    sendErrorBroadcast(null, null);
                    return;
                }

                // Captured before expansion, so every later error broadcast names the playlist
                // being expanded.
                playlistId = currentPlaylist.id;
               // Each resource id extra is required. A missing one gives 0, and getStringArray(0)
               // throws Resources.NotFoundException.
               int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
               int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                filename = intent.getStringExtra(FILENAME_EXTRA);
                // "".equals(null) is false, so a null filename still passes here. savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                // Only a cancel that came before this point is seen here; one during expand is
                // seen through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                } else if (null != currentPlaylist) {

                    Resources resources = this.getResources();
                    if (null != resources) {
                        // Stored in the field before expand runs, so onStartCommand can cancel it
                        // midway. The new playlist keeps the current id and title.
                        playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy the metadata so the expanded playlist keeps it.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.artist = currentPlaylist.artist;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            // build gives null when the arrays differ in length or the expander
                            // was cancelled. Example: four files and three titles give FAILED,
                            // then null, then ERROR_EXPANDING.
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may be cancelled from the main thread while expand runs.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before the broadcast makes it current.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    sendPlaylistExpandedBroadcast(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (saveAfterExpanding) {
                    // Saving sets its own status, SAVED or ERROR_SAVING, which replaces EXPANDED.
                    savePlaylist(newPlaylist, filename);
                }



            } else {
                if (ACTION_SAVE.equals(action)) {
                    // SAVING here makes onDestroy leave the storage running while the file is
                    // written.
                    setStatus(PlaylistStatus.SAVING);
                    // This saves whatever playlist is current; when there is none, the result is
                    // ERROR_SAVING.
                    newPlaylist = currentPlaylist;
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    savePlaylist(newPlaylist, filename);


                } else {
                    if (ACTION_CANCEL.equals(action)) {
                        // Cancelling is handled in onStartCommand.
                    }
                }
            }
        }
    }

    /**
     * Returns null when the file is not found, stale, failed, cancelled or unreadable. In each
     * case but a cancel the status has been set first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long loadStartTime = 0;
        // A new storage per load, kept in the field so a cancel on the main thread can reach it.
        playlistStorage = new Playlist.PlaylistStorage();
        if (null != playlistStorage) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the age.
                loadStartTime = System.currentTimeMillis();
                // Returns normally when cancelled while reading; neither branch below then sets a
                // status.
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled()
                        && playlistStorage.state != Playlist.PlaylistStorage.StorageState.FAILED) {
                    long diff = loadStartTime - playlistStorage.timestamp;
                    // A timestamp in the future also counts as stale. Example: with a max age of
                    // 86400000 and a save 25 hours ago, diff is 90000000, which exceeds the limit,
                    // so the result is STALE.
                    if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The copy constructor takes the loaded playlist from the storage.
                        playlist = new Playlist(playlistStorage, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStorage.state == Playlist.PlaylistStorage.StorageState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it is caught first to tell a missing
                // file from an unreadable one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // This includes content that is no playlist: load sets FAILED and throws.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the error report.
        boolean cannotSave = ((playlist == null) || (filename == null) || "".equals(filename));
        if(!cannotSave) {
            // SAVING is set again here because a save after expanding arrives from EXPANDED.
            // onDestroy relies on SAVING to leave the storage running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier storage, so a later cancel or onDestroy refers to this save.
            playlistStorage = new Playlist.PlaylistStorage(playlist);
            if (playlistStorage == null) return;
            {
                try {
                    // Throws IOException both for a file error and for a JSON failure.
                    playlistStorage.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // Returning here skips the error report below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for invalid input and for a failed write alike; the filename extra is added only
        // when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
        return;
    }

    /**
     * Returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Any ContextWrapper works, since the file is opened by name in private mode.
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if ((null != sp) && sp.contains(STATUS_PREF_KEY)) {
            // The default is never used, because contains was checked first.
            String statusName = sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * The field feeds the STATUS_EXTRA of broadcasts, and the preference feeds getStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor ed = sp.edit();
            if (null != ed) {
                // The constant's name is stored, so renaming a constant makes values already
                // stored unreadable.
                ed.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value before any
                // broadcast that follows.
                ed.commit();
            }
        }
    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before receivers are told, so getCurrentPlaylist already
        // returns it in their handlers.
        this.currentPlaylist = playlist;
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist set, such as NOT_FOUND or STALE.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before receivers run.
        this.currentPlaylist = playlist;

        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * them as optional.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which request failed and how, such as CANCELLED_LOADING
        // or ERROR_SAVING.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
