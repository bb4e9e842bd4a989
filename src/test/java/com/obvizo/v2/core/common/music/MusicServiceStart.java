/*
 * Runs MusicService in Robolectric and drives it only through a MediaControllerCompat on its
 * session token, the way the app's player and the notification's buttons would. Each helper sends
 * a call and then idles the main looper so posted work finishes before the caller checks anything.
 * describe and state read the posted notification and the controller's playback state.
 * MusicNotificationManagerTest reuses these helpers, and start prints each step.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric as the host and the app's player screen do: creates MusicService,
 * hands its session a playlist of two tracks of section "10" and plays the first, then presses
 * the notification's buttons as the system UI does, printing the notification after each step.
 * Run: mvn -q test -Dtest=MusicServiceStart
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceStart {

    /**
     * Indexed by PlaybackStateCompat's state values: none 0, stopped 1, paused 2, playing 3. These
     * are the only states MusicService sets.
     */
    private static final String[] STATES = {"none", "stopped", "paused", "playing"};

    ServiceController<MusicService> mServiceController;
    MusicService mService;
    MediaControllerCompat mController;

    @Before
    public void startService() {
        // create() runs only onCreate; the service is neither started nor bound.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    @Test
    public void start() throws Exception {
        queueHymns();
        play("11");
        System.out.println("play:  " + describe());
        for (String button : new String[] {"Next", "Pause", "Play"}) {
            press(button);
            System.out.println(button.toLowerCase() + ":  " + describe());
        }
    }

    /** Hands the session the start's playlist: two tracks of section "10". */
    void queueHymns() {
        queue("11", "Morning Hymn", "10", "p10", "101", null);
        queue("12", "Evening Hymn", "10", "p10", "102", null);
    }

    /** Hands the session a playlist item, its ids in the extras. */
    void queue(String mediaId, String title, String sectionId, String playlistId,
            String unformattedId, String artUrl) {
        Bundle extras = new Bundle();
        extras.putString(MusicService.KEY_SECTION_ID, sectionId);
        extras.putString(MusicService.KEY_PLAYLIST_ID, playlistId);
        extras.putString(MusicService.KEY_UNFORMATTED_ID, unformattedId);
        extras.putString(MusicService.KEY_LARGE_THUMBNAIL, artUrl);
        mController.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId)
                .setTitle(title).setSubtitle("by " + title).setExtras(extras).build());
        // Idling runs the posted queue command, so the item is in the service's queue when this
        // returns.
        idle();
    }

    void play(String mediaId) {
        mController.getTransportControls().playFromMediaId(mediaId, null);
        idle();
    }

    /** Presses the notification's button with this label by sending its PendingIntent. */
    void press(String label) throws Exception {
        for (Notification.Action action : notification().actions) {
            // contentEquals is used because an action title is a CharSequence.
            if (label.contentEquals(action.title)) {
                action.actionIntent.send();
                idle();
                return;
            }
        }
        throw new AssertionError("The notification has no " + label + " button");
    }

    Notification notification() {
        // Reads id 103, which is the foreground notification id the tests expect. The result is
        // null when nothing is posted under that id.
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    String state() {
        return STATES[mController.getPlaybackState().getState()];
    }

    static void idle() {
        // Runs pending main-looper tasks: controller commands and fetched-art callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the notification shows: title, text, buttons, large icon, link, and the state. */
    String describe() {
        Notification notification = notification();
        // A missing notification, as for a disabled section or after destroy, is reported with the
        // state alone.
        if (notification == null) {
            return "no notification, " + state();
        }
        List<CharSequence> buttons = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            buttons.add(action.title);
        }
        Bitmap largeIcon = notification.getLargeIcon().getBitmap();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + buttons
                + " | icon " + largeIcon.getWidth() + "x" + largeIcon.getHeight()
                + " | link " + shadowOf(notification.contentIntent).getSavedIntent().getData()
                + " | " + state();
    }
}
