/*
 * Joins the process's MediaController and MediaSession objects under Robolectric through two
 * static lists that outlive each test, matching them by session token. A session joins when its
 * callback is set and leaves on release; controllers join on construction and are never removed.
 */
package com.obvizo.stubs;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for Android's media session service (system server), which Robolectric leaves out:
 * Robolectric custom shadows that join the MediaControllers and MediaSessions of this process.
 * Controls and commands reach the session's callback, and session changes reach the
 * controllers' callbacks, posted to the receiver's handler, later, as on a device.
 */
public final class MediaSessionServiceStandIn {

    private static final List<Session> SESSIONS = new ArrayList<>();
    private static final List<Controller> CONTROLLERS = new ArrayList<>();

    private MediaSessionServiceStandIn() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {

        @RealObject
        private MediaSession mRealSession;
        private MediaSession.Callback mCallback;
        private Handler mHandler;
        private int mFlags;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
            if (!SESSIONS.contains(this)) {
                SESSIONS.add(this);
            }
        }

        @Implementation
        protected void setFlags(int flags) {
            mFlags = flags;
        }

        /**
         * setMetadata and setPlaybackState reach only controllers that exist at the call, and the
         * session keeps neither. A controller made later gets nothing from it, unlike Android,
         * where MediaController.getMetadata and getPlaybackState return the session's current
         * values.
         */
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            forEachController(controller -> controller.executeOnMetadataChanged(metadata));
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            forEachController(controller -> controller.executeOnPlaybackStateChanged(state));
        }

        @Implementation
        protected void release() {
            SESSIONS.remove(this);
            forEachController(ShadowMediaController::executeOnSessionDestroyed);
        }

        private void forEachController(Consumer<Controller> action) {
            for (Controller controller : CONTROLLERS) {
                if (controller.mToken == mRealSession.getSessionToken()) {
                    action.accept(controller);
                }
            }
        }

        private void post(Consumer<MediaSession.Callback> call) {
            mHandler.post(() -> call.accept(mCallback));
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        private MediaSession.Token mToken;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            mToken = token;
            CONTROLLERS.add(this);
        }

        private Session session() {
            for (Session session : SESSIONS) {
                if (session.mRealSession.getSessionToken() == mToken) {
                    return session;
                }
            }
            throw new IllegalStateException("No live session has this controller's token");
        }

        @Implementation
        protected long getFlags() {
            return session().mFlags;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            session().post(callback -> callback.onCommand(command, args, cb));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {

        @RealObject
        private MediaController.TransportControls mRealControls;

        private void send(Consumer<MediaSession.Callback> call) {
            MediaController controller = ReflectionHelpers.getField(mRealControls, "this$0");
            ((Controller) Shadow.extract(controller)).session().post(call);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send(callback -> callback.onCustomAction(action, args));
        }
    }
}
