/*
 * Runs a media session whose queue grows through controllers' addQueueItem calls, and whose
 * playback state is changed only by the session callback. onPlayFromMediaId finds an item by id
 * and calls play. play sets the item's metadata, works out the allowed actions from its place in
 * the queue, marks the session playing and starts the notification for the item's section and
 * playlist. Pause, stop and the reset action only change the state, reusing the actions play
 * stored. The queue, current index and actions are shared between play and the callback. Items
 * must be queued before playFromMediaId can find them.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's music service. Its media session takes the app's playlist and the transport controls
 * of the app and of the notification. It plays no audio itself: the session's state is the
 * service's own, and MusicNotificationManager shows it.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /** Keys of a queue item's extras, copied into the metadata of the item that plays. */
    public static final String KEY_SECTION_ID = "__SECTION_ID__";
    public static final String KEY_PLAYLIST_ID = "__PLAYLIST_ID__";
    public static final String KEY_UNFORMATTED_ID = "__UNFORMATTED_ID__";
    public static final String KEY_LARGE_THUMBNAIL = "__LARGE_THUMBNAIL__";

    static final String ACTION_RESET = "ACTION_RESET";
    private static final String MEDIA_ROOT_ID = "root";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;

    /**
     * Items are kept in the order they were added, duplicates included. mCurrentIndex is -1 until
     * the first play, so onSkipToNext then plays index 0 and onSkipToPrevious does nothing.
     */
    private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
    private int mCurrentIndex = -1;
    /**
     * These are the actions last computed by play, and setState reuses them. Pause, stop and reset
     * therefore keep the skip buttons of the current item. The value is zero before the first
     * play.
     */
    private long mActions;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // MediaControllerCompat.addQueueItem throws UnsupportedOperationException unless the
        // session sets this flag, so onAddQueueItem depends on it.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        try {
            // This runs after setSessionToken. Its RemoteException becomes an unchecked exception,
            // so onCreate fails rather than leaving the service without a notification manager.
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("The session can't be reached", e);
        }
    }

    @Override
    public void onDestroy() {
        // The notification is stopped before the session is released.
        mMusicNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    public void startForegroundForMusicService(int notificationId, Notification notification) {
        startForeground(notificationId, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with no extras; the package and uid are not checked.
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        // The whole queue is returned as playable items whatever parentId asks for, and the list
        // is empty before anything is queued.
        List<MediaItem> items = new ArrayList<>();
        for (MediaDescriptionCompat description : mQueue) {
            items.add(new MediaItem(description, MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    /**
     * Plays the queue item at index from its start. Art that is not cached yet is fetched, and the
     * item's metadata is set again when it arrives, so that the notification shows it.
     */
    private void play(int index) {
        mCurrentIndex = index;
        MediaDescriptionCompat item = mQueue.get(index);
        Bundle extras = item.getExtras();
        setMetadata(item);

        // The action set depends on the item's place in the queue. For a queue of two, index 0
        // adds Next and index 1 adds Previous. A single item gets neither.
        mActions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (index > 0) {
            mActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (index < mQueue.size() - 1) {
            mActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        setState(PlaybackStateCompat.STATE_PLAYING);
        mMusicNotificationManager.startNotification(extras.getString(KEY_SECTION_ID),
                extras.getString(KEY_PLAYLIST_ID));

        String artUrl = extras.getString(KEY_LARGE_THUMBNAIL);
        // Art is fetched only when a URL is given and not yet cached; cached art is already there
        // for the setMetadata call above. The fetch callback runs on the main thread. Its index
        // check keeps late art from replacing a newer item's metadata. Example: play(0) starts a
        // fetch, the user skips to 1, and when art 0 arrives mCurrentIndex is 1, so nothing is
        // set.
        if (!TextUtils.isEmpty(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            AlbumArtCache.getInstance().fetch(artUrl, () -> {
                if (mCurrentIndex == index) {
                    setMetadata(item);
                }
            });
        }
    }

    private void setMetadata(MediaDescriptionCompat item) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
        Bundle extras = item.getExtras();
        // Every extra is copied as a string, including those holding null such as an absent art
        // URL. This lets the metadata carry the section, playlist and item ids.
        for (String key : extras.keySet()) {
            builder.putString(key, extras.getString(key));
        }
        mSession.setMetadata(builder.build());
    }

    private void setState(int state) {
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(mActions)
                .setState(state, 0, 1f)
                .build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // mActions is not recomputed here. An item appended after the last one starts playing
            // gives no Next action until play runs again, though onSkipToNext checks the live
            // queue size.
            mQueue.add(description);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The first item with the id is played. An id that is in no item changes nothing.
            for (int i = 0; i < mQueue.size(); i++) {
                if (mQueue.get(i).getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            // Only the state changes; the index and the actions stay, so a later skip moves on
            // from the same item.
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            if (mCurrentIndex + 1 < mQueue.size()) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // A live stop that keeps nothing buffered.
            if (ACTION_RESET.equals(action)) {
                // STATE_NONE is set only here, so a state of none shows that this action was
                // received.
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }
    }
}
