/*
 * The constructor registers this receiver for the AudioCache and PlaylistManager broadcasts, and
 * each one received is appended to a list. Tests take matching intents from that list with poll,
 * or with await, which loops through waitFor until one arrives. Each waitFor round runs the
 * services started so far, idles the main looper and checks the condition. close must be called to
 * unregister every receiver that listen added.
 */
package com.zenbetro.saadalghamdi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the system under Robolectric: each intent that the app starts reaches a new
 * instance of its service (AudioCacheService excepted, which the tests drive), and the main looper
 * runs until what a test waits for has happened. Local broadcasts are kept for the tests.
 */
final class ServiceHost extends BroadcastReceiver {

    /**
     * These are short names; the constructor prefixes each one with the package name before adding
     * it to the filter.
     */
    private static final String[] ACTIONS = {
        "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
        "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADING",
        "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheSaver.broadcast.SAVED",
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.zenbetro.saadalghamdi." + action);
        }
        // Playlist actions are built from PlaylistManager.getActionPrefix, so the filter follows
        // whatever prefix the manager uses.
        String playlistActions = PlaylistManager.getActionPrefix() + "broadcast.";
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(playlistActions + action);
        }
        listen(this, filter);
    }

    /** Registers a receiver of local broadcasts until close. */
    void listen(BroadcastReceiver receiver, IntentFilter filter) {
        // The default category is added so that broadcasts carrying that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /** Unregisters the receivers: the LocalBroadcastManager outlives a test. */
    void close() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents are kept in arrival order, so poll returns the earliest match.
        received.add(intent);
    }

    /** Takes the first broadcast of the action received so far, or null. */
    Intent poll(String action) {
        for (Intent intent : received) {
            // Matching is by suffix, so tests can pass names such as
            // "PlaylistManager.broadcast.ERROR" without the full prefix.
            if (intent.getAction().endsWith(action)) {
                // Returning right after the remove stops the loop from reading the list again,
                // which would throw ConcurrentModificationException.
                received.remove(intent);
                return intent;
            }
        }
        return null;
    }

    Intent await(String action) {
        // A one-element array lets the lambda store the found intent, because a lambda cannot
        // assign to a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = poll(action)) != null);
        return found[0];
    }

    void waitFor(BooleanSupplier done) {
        // Up to 1000 rounds with a 10 ms sleep between them, about ten seconds of sleeping, before
        // the wait fails with "Timed out".
        for (int i = 0; i < 1000; i++) {
            Intent started;
            // Drains every start recorded by the shadow application; each one gets a new service
            // instance that is created and then sent a command with flags 0 and start id 1.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (!name.equals(AudioCacheService.class.getName())) {
                    try {
                        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started)
                                .create().startCommand(0, 1);
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            // Idling delivers whatever has been posted to the main looper, including local
            // broadcasts queued by LocalBroadcastManager, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives work on other threads time to post its results before the next
                // round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out");
    }
}
