/*
 * Keeps a media-style notification in step with a media session owned by MusicService, and turns
 * taps on its buttons back into transport commands. The constructor binds a controller to the
 * service's session token and prepares one broadcast PendingIntent per button. startNotification
 * takes a snapshot of metadata and playback state, builds the notification, registers the
 * controller callback and this receiver, and moves the service to the foreground. From then on the
 * callback rebuilds and reposts the notification on each metadata or playback change, and
 * onReceive maps button broadcasts to transport controls. stopNotification undoes the
 * registrations, and mNotificationDisplayed records which phase is active.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.donbosco.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

public class MusicNotificationManager extends BroadcastReceiver {

    private static final int NOTIFICATION_ID = 103;
    private static final int REQUEST_CODE = 100;

    private static final String GB_ACTION_PAUSE = "com.obvizo.donbosco.pause";
    private static final String GB_ACTION_PLAY = "com.obvizo.donbosco.play";
    private static final String GB_ACTION_STOP = "com.obvizo.donbosco.stop";
    private static final String GB_ACTION_PREV = "com.obvizo.donbosco.prev";
    private static final String GB_ACTION_NEXT = "com.obvizo.donbosco.next";

    private static final String CHANNEL_ID = "media_channel";
    private static final String CHANNEL_NAME = "gb_media_channel";

    /**
     * Format pattern appended to the deep-link scheme; the first argument fills section and the
     * second fills item.
     */
    private static final String ACTION_MUSIC_PLAY = "#!section=%s&item=%s";

    private MusicService mMusicService;
    private String mSectionId;
    private String mPlaylistId;
    /**
     * Recomputed on every build from the section's type; live sections show stop instead of pause
     * and get no chronometer.
     */
    private boolean mIsLiveStream;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * Gates callback registration in updateSessionToken, the early return in
     * setNotificationPlaybackState and whether stopNotification does anything.
     */
    private boolean mNotificationDisplayed;

    public MusicNotificationManager(MusicService musicService) throws RemoteException {
        mMusicService = musicService;
        // Runs first because everything below and every later method uses mController; if the
        // service has no token yet, mController and mTransportControls stay null.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(musicService);

        String pkg = mMusicService.getPackageName();
        // All five share REQUEST_CODE but carry different actions, so the system keeps them as
        // separate PendingIntents; FLAG_CANCEL_CURRENT replaces any left over from an earlier
        // instance, and setPackage keeps the broadcast inside this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(GB_ACTION_PAUSE)
                        .setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(GB_ACTION_PLAY)
                        .setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(GB_ACTION_STOP)
                        .setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(GB_ACTION_PREV)
                        .setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(GB_ACTION_NEXT)
                        .setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();


    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // When this setting is true for the section, nothing is built or registered and the
        // service is not moved to the foreground.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Read directly from the controller because the callback that would keep these fields
        // current is not yet registered on the first call.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        String shownPlaylistId = mPlaylistId;
        Notification notification = createNotification();

        // shownPlaylistId is the playlist shown before createNotification overwrote mPlaylistId.
        // playlistId must not be null. The callback and receiver are registered only on the first
        // display or when the playlist differs from the shown one.
        if (!mNotificationDisplayed || !playlistId.equals(shownPlaylistId)) {

            if (notification != null) {

                mController.registerCallback(mCb);

                IntentFilter filter = new IntentFilter();
                filter.addAction(GB_ACTION_NEXT);
                // Only one of stop or pause is listened for, chosen by the live flag that
                // createNotification just computed, matching the button addPlayPauseAction put on
                // the notification.
                filter.addAction(mIsLiveStream ? GB_ACTION_STOP : GB_ACTION_PAUSE);
                filter.addAction(GB_ACTION_PLAY);
                filter.addAction(GB_ACTION_PREV);

                // A playlist switch registers again, so the earlier registration goes first.
                try {
                    mMusicService.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                    // ignore if the receiver is not registered.
                }
                // Register the filters to the MusicService to avoid leak issue
                mMusicService.registerReceiver(this, filter);

            }

        }


        //Showing the notification only if it's a valid one
        if (notification != null) {
            mNotificationDisplayed = true;
            // The flag is set before the foreground call, so later rebuilds from the callback
            // reach the playback-state part of setNotificationPlaybackState.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Creating the Android (O) Notification channel
     */
    private String createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_LOW posts without sound; creating a channel that already exists with the same
        // values does nothing, so this is called on every build.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }


    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            // Unregistering the callback first stops further rebuilds from reposting the
            // notification after it is cancelled.
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                // cancel runs before unregisterReceiver, so the notification is already removed
                // even if unregistering throws.
                mNotificationManager.cancel(NOTIFICATION_ID);
                //Unregister the filters previously registered to the MusicService to avoid leak issues
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }

        }
    }

    /**
     * Lets the service set the displayed flag directly, which changes whether the next
     * startNotification re-registers and whether stopNotification acts.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case GB_ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case GB_ACTION_PLAY:
                // Play is sent as playFromMediaId with the media id of the last metadata seen and
                // no extras, not as a plain resume.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case GB_ACTION_STOP:
                // For live sections the stop button sends the service's custom reset action
                // instead of stop when this section setting is on.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction(MusicService.ACTION_RESET, null);
                } else {
                    mTransportControls.stop();
                }
                break;
            case GB_ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case GB_ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            default:
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link MediaControllerCompat.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();

        // True when the token appears (null to non-null) or changes or vanishes (non-null to a
        // different value or null); an unchanged token leaves the controller alone.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {

            if (mController != null) {
                // The callback belongs to the old controller and has to come off it before the
                // reference is replaced.
                mController.unregisterCallback(mCb);
            }

            mSessionToken = freshToken;

            if (mSessionToken != null) {

                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();

                // The callback is moved to the new controller only while a notification is shown;
                // otherwise startNotification registers it later.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }

            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity when it is already on top instead of stacking a
        // second copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The URI carries the deep link; when either id is missing it is parsed from the empty
        // string returned below.
        openUI.setData(Uri.parse(createInternalLink(description)));

        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {

        String id = description.getMediaId();
        // Example: media id "abc" and unformatted id "42" give the scheme followed by
        // "#!section=abc&item=42".
        String unformattedId = mMetadata.getString(MusicService.KEY_UNFORMATTED_ID);

        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(unformattedId)) {

            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + ACTION_MUSIC_PLAY, id, unformattedId);
        } else {
            return "";
        }

    }

    private Notification createNotification() {

        // Returning null tells every caller to skip posting; this happens until both a metadata
        // and a playback state have been seen.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        boolean hasPreviousAction = false;

        // Notification channel to O+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26 on; older versions use the builder's channel id
            // without one.
            createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
        }

        mSectionId = mMetadata.getString(MusicService.KEY_SECTION_ID);
        mPlaylistId = mMetadata.getString(MusicService.KEY_PLAYLIST_ID);
        // String.valueOf turns a missing section id into the text "null" rather than throwing.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == ModuleType.LIVE;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, CHANNEL_ID);


        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            // Actions go in the order previous, play/pause, next; the compact-view index below
            // depends on that order.
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            hasPreviousAction = true;
        }

        MediaDescriptionCompat description = mMetadata.getDescription();

        addPlayPauseAction(builder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        // Compact view example: with previous present the actions are previous at 0 and play/pause
        // at 1, so index 1 is shown; without it play/pause is at 0.
        MediaStyle mediaStyle = new MediaStyle();

        // Compact view shows the play/pause action, which follows "previous" when present
        mediaStyle.setShowActionsInCompactView(hasPreviousAction ? 1 : 0);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        // The cancel button sends a media stop key broadcast instead of one of the action
        // broadcasts above.
        mediaStyle.setCancelButtonIntent(createActionIntent());

        builder.setStyle(mediaStyle);
        builder.setColor(mNotificationColor);
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Pintent to redirect to the App
        builder.setContentIntent(createContentIntent(description));
        // Content
        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());


        Bitmap largeIcon;
        String artUrl = mMetadata.getString(MusicService.KEY_LARGE_THUMBNAIL);

        // A thumbnail URL that misses the cache falls back to the audio track drawable, while no
        // URL at all uses the app icon.
        if (artUrl != null && !artUrl.isEmpty()) {
            largeIcon = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (largeIcon == null) {
                largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        builder.setLargeIcon(largeIcon);

        // Set here for non-live items and later adjusted by setNotificationPlaybackState, which
        // runs afterwards and may turn it off.
        if (!mIsLiveStream)
            builder.setUsesChronometer(true);

        setNotificationPlaybackState(builder);

        return builder.build();
    }


    /**
     * Builds the media button intent sent when the notification's cancel button is used
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // Only a key-down event is packed; request code 0 and no flags keep this intent apart from
        // the ones built with REQUEST_CODE.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // This is the cancel-button broadcast. The key event is ACTION_DOWN with the media stop key.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Any state other than playing, including buffering or paused, gets the play button with
        // mPlayIntent.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

        // While the flag is false, as on the first build inside startNotification, the builder is
        // left without when and ongoing settings and the service leaves the foreground keeping its
        // notification.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdates the start time by the position so the chronometer shows elapsed playback;
            // at position 30000 ms and time T, when is T minus 30000 and the display starts at
            // 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            // Not playing or an unknown negative position hides the timestamp and the chronometer.
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);

    }


    /**
     * Registered only while a notification is displayed; each change rebuilds the notification
     * from the shared mMetadata and mPlaybackState fields.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or empty states leave the foreground, so the notification can be swiped away
            // while playback is idle.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    // notify with the same id replaces the notification already shown instead of
                    // adding another.
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            // The new metadata can change section, playlist and live flag, since
            // createNotification rereads them from it.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Rebinds to whatever token the service now reports; a RemoteException from the
                // new controller is ignored and the old state is kept.
                updateSessionToken();
            } catch (RemoteException e) {

            }
        }
    };

}
