/*
 * Tests MusicService's notification through MusicServiceStart, which builds a fresh service for
 * each test and reads the notification posted under id 103. The first test pins the section
 * settings the others rely on. Section 10 is music and 21 is live. Section 20 has
 * livenobufferwhenstopped and section 30 has the notification player disabled.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obvizo.donbosco.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final MusicServiceStart mApp = new MusicServiceStart();

    @Before
    public void startService() {
        mApp.startService();
    }

    @Test
    public void settingsGiveEachSectionItsTypeAndFlags() {
        assertEquals(ModuleType.MUSIC, Settings.getGbsettingsSectionsType("10"));
        assertEquals(ModuleType.LIVE, Settings.getGbsettingsSectionsType("21"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("20"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("21"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("30"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("10"));
        assertNull(Settings.getGbsettingsSectionsType("99"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
    }

    @Test
    public void playingPostsTheNotificationInTheForeground() {
        mApp.queueHymns();
        mApp.play("11");
        // For the first of two items the buttons are Pause and Next, with no Previous. The link
        // pairs media id 11 with unformatted id 101, not section id 10.
        assertEquals("Morning Hymn | by Morning Hymn | [Pause, Next] | icon 48x48"
                + " | link donbosco://#!section=11&item=101 | playing", mApp.describe());
        assertEquals(103, shadowOf(mApp.mService).getLastForegroundNotificationId());
        assertFalse(shadowOf(mApp.mService).isForegroundStopped());
        assertEquals(NotificationManager.IMPORTANCE_LOW, mApp.mService.getSystemService(
                NotificationManager.class).getNotificationChannel("media_channel").getImportance());
    }

    @Test
    public void sectionWithTheNotificationPlayerDisabledGetsNone() {
        mApp.queue("31", "Quiet Hymn", "30", "p30", "301", null);
        mApp.play("31");
        // The session still reports playing although section 30 gets no notification.
        assertEquals("no notification, playing", mApp.describe());
        assertNull(shadowOf(mApp.mService).getLastForegroundNotification());
    }

    @Test
    public void buttonsDrivePlaybackAndTheNotificationFollows() throws Exception {
        mApp.queueHymns();
        mApp.play("11");
        mApp.press("Next");
        // At index 1 of 2, Previous appears and Next goes. After Previous and Pause, index 0 shows
        // Play and Next.
        assertEquals("Evening Hymn | by Evening Hymn | [Previous, Pause] | icon 48x48"
                + " | link donbosco://#!section=12&item=102 | playing", mApp.describe());
        mApp.press("Previous");
        mApp.press("Pause");
        assertEquals("Morning Hymn | by Morning Hymn | [Play, Next] | icon 48x48"
                + " | link donbosco://#!section=11&item=101 | paused", mApp.describe());
        mApp.press("Play");
        assertTrue(mApp.describe().startsWith("Morning Hymn | by Morning Hymn | [Pause, Next]"));
        assertEquals("playing", mApp.state());
    }

    @Test
    public void liveStopShowsTheStopIconAndResetsWhenNothingIsToBeBuffered() throws Exception {
        mApp.queue("20", "Radio", "20", "p20", "201", null);
        mApp.play("20");
        Notification notification = mApp.notification();
        assertEquals(R.drawable.ic_stop_white_24dp, notification.actions[0].getIcon().getResId());
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // The state none comes only from MusicService's ACTION_RESET handling, so this Pause must
        // have sent the reset action.
        mApp.press("Pause");
        assertEquals("none", mApp.state());
    }

    @Test
    public void plainLiveStopLeavesTheNotificationButEndsTheForeground() throws Exception {
        mApp.queue("21", "Radio", "21", "p21", "211", null);
        mApp.play("21");
        mApp.press("Pause");
        // Only onStop sets stopped, so section 21's Pause ends in a plain stop.
        assertEquals("stopped", mApp.state());
        assertTrue(mApp.describe().startsWith("Radio | by Radio"));
        assertTrue(shadowOf(mApp.mService).isForegroundStopped());
    }

    @Test
    public void fetchedArtBecomesTheLargeIconOnceItArrives() throws Exception {
        // A named pipe holds the art back until the notification has been posted without it.
        File art = new File(mFolder.getRoot(), "art.png");
        // This needs a system with mkfifo. A read of the pipe blocks until the writer below opens
        // it, so the second item's fetch waits.
        new ProcessBuilder("mkfifo", art.getPath()).start().waitFor();
        // The first art URL names no file, so its fetch logs an IOException and the icon stays
        // 24x24.
        mApp.queue("11", "Morning Hymn", "10", "p10", "101", "file:/no/such/art.png");
        mApp.queue("12", "Evening Hymn", "10", "p10", "102", art.toURI().toString());
        mApp.play("11");
        assertTrue(mApp.describe().contains("icon 24x24"));
        mApp.press("Next");
        assertTrue(mApp.describe().contains("icon 24x24"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The writer waits for the fetch to open the pipe; as a daemon it can't hang the run.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(art)) {
                out.write(png.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        // Polls for up to 100 rounds of 20 ms, running the main looper each time so the posted art
        // callback can set the metadata again.
        for (int i = 0; i < 100 && !mApp.describe().contains("icon 32x32"); i++) {
            Thread.sleep(20);
            MusicServiceStart.idle();
        }
        assertTrue(mApp.describe().contains("icon 32x32"));
    }

    @Test
    public void tapOpensTheSplashscreenWithTheItemsLink() {
        mApp.queue("11", "Morning Hymn", "10", "p10", "101", null);
        mApp.queue("13", "Hymn Without Item", "10", "p10", null, null);
        mApp.play("11");
        Intent tap = shadowOf(mApp.notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("donbosco://#!section=11&item=101", tap.getDataString());
        mApp.play("13");
        // An item with no unformatted id gives an empty data string, not null.
        assertEquals("", shadowOf(mApp.notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotificationAndItsButtons() throws Exception {
        mApp.queueHymns();
        mApp.play("11");
        Notification notification = mApp.notification();
        mApp.mServiceController.destroy();
        assertNull(mApp.notification());
        // actions[1] is Next in [Pause, Next]. Sending it after destroy must neither post a
        // notification nor leave its receiver registered.
        notification.actions[1].actionIntent.send();
        MusicServiceStart.idle();
        assertNull(mApp.notification());
        assertTrue(shadowOf(mApp.mService.getApplication())
                .getReceiversForIntent(new Intent("com.obvizo.donbosco.next")).isEmpty());
    }

    @Test
    public void liveStopWorksAfterSwitchingFromAMusicPlaylist() throws Exception {
        mApp.queueHymns();
        mApp.play("11");
        // The queue now holds three items with Radio at index 2, so Previous should move to index
        // 1, Evening Hymn. A receiver registered twice would move two places, to Morning Hymn.
        mApp.queue("20", "Radio", "20", "p20", "201", null);
        mApp.play("20");
        mApp.press("Pause");
        assertEquals("none", mApp.state());
        // The receiver is registered once after the switch, so one press moves one track.
        mApp.press("Previous");
        assertTrue(mApp.describe().startsWith("Evening Hymn"));
    }
}
