/*
 * Checks playback that goes on while the app is in the background. Each test plays a song through
 * the UI, then drives it by notification, home-screen widget, headset keys, audio-focus changes or
 * the passing of time, and checks the outcome. play() must run first: it records the first two Top
 * 100 titles in first and second, which playing() then expects to see. line(), playing() and
 * stopped() read the phone's text dump of the screen, and playing() also reads the service's media
 * player.
 */
package com.callerix.android;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J62 to J71: playing in the background, through the notification, the widget, the headset and the system. */
public class BackgroundTest extends JobTest {
    /**
     * The whole widget line when nothing is loaded; stopped() compares it exactly, so any change
     * to the widget's idle look must be made here too.
     */
    static final String BLANK_WIDGET = "widget: widgetImage=cd widgetTitle=\"\" widgetArtist=\"\" widgetPrev=prev widgetPlay=play widgetNext=next";
    /**
     * Titles of rows 1 and 2 of the Top 100 list, read before a card is tapped, so next and prev
     * can be checked against them.
     */
    String first, second;

    /** From the launcher: Settings › playing option "music" (J36, so songs last a minute), then a Top 100 card plays. */
    PlayerService play(String card) {
        loggedIn().tap("mainTabBtn5").tap("settingPlayingOption").tap("playingOptionMusic").tap("mainTabBtn1");
        first = phone.text("top100Title1");
        second = phone.text("top100Title2");
        // The play warning must be ticked and confirmed before playback starts; the service it
        // starts is returned for direct checks.
        phone.tap(card).tap("warningCheckBox").tap("warningButton");
        return phone.runningService(PlayerService.class);
    }

    /** The screen's line of the player's notification ("" without one), or of the widget. */
    String line(String what) {
        // Takes the first dump line whose prefix is the name and a colon, e.g. line("widget")
        // gives the line starting "widget: widgetImage="; the empty string tells stopped() that
        // the part is absent.
        for (String line : phone.show().split("\n")) if (line.startsWith(what + ":")) return line;
        return "";
    }

    void playing(String title, boolean playing) {
        // The button shows the action it would take, so a playing song shows the pause icon in
        // both the notification and the widget.
        String icon = playing ? "pause" : "play";
        assertTrue(line("notification"), line("notification").startsWith("notification: smallNotiTitle=\"" + title + "\""));
        assertTrue(line("notification"), line("notification").contains("smallNotiPlay=" + icon));
        assertTrue(line("widget"), line("widget").contains("widgetTitle=\"" + title + "\""));
        assertTrue(line("widget"), line("widget").contains("widgetPlay=" + icon));
        // Besides the icons, the media player's own state must agree.
        assertEquals(playing, phone.runningService(PlayerService.class).mediaPlayer.isPlaying());
    }

    /** Closed: no notification, a blank widget, the player released (the service itself lives on while the main screen is bound to it). */
    void stopped() {
        PlayerService service = phone.runningService(PlayerService.class);
        assertTrue(service == null || service.mediaPlayer == null);
        assertEquals("", line("notification"));
        assertEquals(BLANK_WIDGET, line("widget"));
    }

    @Test
    public void j62NotificationControls() {
        play("top100Card1");
        playing(first, true);
        assertTrue(line("notification"), line("notification").endsWith(
                "| expanded: \"SongShare\" notiPrevBtn=prev notiPlayBtn=pause notiNextBtn=next notiCloseBtn=close"));
        phone.notification("smallNotiPlay");
        playing(first, false);
        assertEquals("play", phone.drawableName(phone.view("playerPlayBtn").getBackground()));
        phone.notification("notiPlayBtn");
        playing(first, true);
        phone.notification("smallNotiNextLayout");
        playing(second, true);
        assertEquals(second, phone.text("playerTitle"));
        phone.notification("notiPrevBtn");
        playing(first, true);
        assertEquals(first, phone.text("playerTitle"));
    }

    @Test
    public void j63NotificationCloseStopsPlayer() {
        play("top100Card1");
        phone.notification("notiCloseBtn");
        stopped();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(phone.views("playerMainActivityTab").isEmpty());
        // A non-null abandoned listener shows that closing gave up audio focus.
        assertTrue(shadowOf((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener() != null);

        // the app left and opened again, a song on repeat: the closed player's countdown does not stop it
        phone.back().launch().waitMs(300).tap("top100Card1").tap("playerRepeatBtn").tap("playerRepeatBtn").back().back();
        // Sixteen minutes passes the 15-minute idle stop tested in j71, yet the playing song is
        // untouched.
        phone.waitMs(16 * 60000);
        playing(first, true);
    }

    @Test
    public void j64NotificationOpensPlayer() {
        PlayerService service = play("top100Card2");
        phone.waitMs(2000).back();
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.back();
        assertNull(phone.top());
        // This is the position before the tap. A later position no lower shows that the
        // notification reopened the player without restarting the song, and the same service
        // instance serves it.
        int at = service.mediaPlayer.getCurrentPosition();
        phone.notification("smallNotiTitle");
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertEquals(second, phone.text("playerTitle"));
        assertTrue(service.mediaPlayer.getCurrentPosition() >= at);
        assertEquals(service, phone.runningService(PlayerService.class));
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
        playing(second, true);
    }

    @Test
    public void j65WidgetControls() {
        play("top100Card1");
        // Both the icon and its enclosing layout are tap targets for the same action.
        phone.widget("widgetPlay");
        playing(first, false);
        phone.widget("widgetPlayLayout");
        playing(first, true);
        phone.widget("widgetNextLayout");
        playing(second, true);
        assertEquals(second, phone.text("playerTitle"));
        phone.widget("widgetPrev");
        playing(first, true);

        // closed, then tapped with no song: the service the tap starts finishes itself; the widget still opens the app
        phone.notification("smallNotiClose").back();
        phone.widget("widgetNext");
        assertNull(phone.runningService(PlayerService.class));
        stopped();
        phone.widget("widgetImage").waitMs(300);
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void j66WidgetOpensApp() {
        // Without a login the widget goes through the splash, which hands over to the intro within
        // 300 ms.
        phone.widget("widgetImage");
        assertEquals(SplashActivity.class, phone.top().getClass());
        phone.waitMs(300);
        assertEquals(IntroActivity.class, phone.top().getClass());
    }

    @Test
    public void j67HeadsetKeysAndUnplug() {
        play("top100Card1");
        phone.key("play");
        playing(first, false);
        phone.key("play");
        playing(first, true);
        phone.key("next");
        playing(second, true);
        phone.key("prev");
        playing(first, true);
        // Unplugging only pauses: the second unplug leaves the song paused rather than toggling it
        // back on.
        phone.key("unplug");
        playing(first, false);
        phone.key("unplug");
        playing(first, false);

        // with nothing playing, unplugging starts nothing
        phone.notification("smallNotiClose").back().key("unplug");
        assertNull(phone.runningService(PlayerService.class));
        stopped();
    }

    @Test
    public void j68AudioFocus() {
        PlayerService service = play("top100Card1");
        ShadowAudioManager audio = shadowOf((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE));
        // This is the listener the service gave with its focus request; the test calls it directly
        // to simulate the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss halts playback, so the elapsed time reads the same 1.5 s apart. The
        // button keeps its pause icon, since a gain resumes the song.
        String at = phone.waitMs(1500).text("playerCurrentLength");
        assertEquals(at, phone.waitMs(1500).text("playerCurrentLength"));
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals("pause", phone.drawableName(phone.view("playerPlayBtn").getBackground()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing(first, true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the player to 0.2 of full volume; the next gain restores 1.
        assertEquals(0.2f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Once settle has run the posted work, a lasting loss has paused as the user would: the
        // button turns to play, and a later gain does not resume.
        phone.settle();
        playing(first, false);
        assertEquals("play", phone.drawableName(phone.view("playerPlayBtn").getBackground()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing(first, false);

        // focus refused to a new player: its losses are ignored
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        phone.notification("notiCloseBtn").tap("top100Card2");
        // The refused request's listener is the last one recorded; a loss through it leaves the
        // second song playing.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        phone.settle();
        playing(second, true);
    }

    @Test
    public void j69PlayCount() {
        String info = loggedIn().text("homeTopSongInfo");
        // The info text starts with the count and a space, e.g. "12 plays" gives 12. After one
        // play, both the player's details and the refreshed home must start with 13.
        int plays = Integer.parseInt(info.substring(0, info.indexOf(' ')));
        phone.tap("homeTopSongPlayBtn").tap("warningButton").tap("playerInfoBtn");
        assertTrue(phone.text("curSongDetails"), phone.text("curSongDetails").startsWith((plays + 1) + " play"));
        // Back to the main screen and a pull-to-refresh, so the home reloads its count.
        phone.back().back().pull("homeRefreshLayout1").waitMs(500);
        assertTrue(phone.text("homeTopSongInfo"), phone.text("homeTopSongInfo").startsWith((plays + 1) + " play"));
    }

    @Test
    public void j70NextSongOrRepeatAtTheEnd() {
        PlayerService service = play("top100Card1");
        // 59600 ms is 0.4 s before the end of a one-minute song; a second's wait passes the end
        // and moves on to the next row.
        phone.seek("playerSeekbar", 59600).waitMs(1000);
        playing(second, true);
        assertEquals(second, phone.text("playerTitle"));

        // repeat one: the song starts again and counts another play
        phone.tap("playerRepeatBtn").tap("playerRepeatBtn");
        int plays = service.curSong.plays;
        phone.seek("playerSeekbar", 59600).waitMs(1000);
        playing(second, true);
        // Being under 1.5 s into the song shows it restarted rather than moved on.
        assertTrue(service.mediaPlayer.getCurrentPosition() < 1500);
        assertEquals(plays + 1, service.curSong.plays);
    }

    @Test
    public void j70StopsAtTheEndOfTheList() {
        loggedIn();
        String today = phone.text("homeTopSongTitle");
        phone.tap("homeTopSongPlayBtn").tap("warningButton");
        PlayerService service = phone.runningService(PlayerService.class);
        SeekBar bar = (SeekBar) phone.view("playerSeekbar");
        // The top song plays alone, so 400 ms before its end the wait reaches the end of the list.
        // Playback stops, while the player and the notification keep the title.
        phone.seek("playerSeekbar", bar.getMax() - 400).waitMs(1000);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(today, phone.text("playerTitle"));
        assertTrue(line("notification").startsWith("notification: smallNotiTitle=\"" + today + "\""));
    }

    @Test
    public void j71StopsAfter15MinutesPaused() {
        play("top100Card1");
        // The song is paused from the notification, then both backs leave the app, so only the
        // notification and the countdown remain.
        phone.notification("smallNotiPlay").back().back();
        // Ten minutes paused is still inside the 15-minute limit.
        phone.waitMs(10 * 60000);
        playing(first, false);
        // playing again stops the countdown; the next pause starts it afresh
        phone.notification("smallNotiPlay").notification("smallNotiPlay").waitMs(10 * 60000);
        playing(first, false);
        phone.waitMs(5 * 60000);
        stopped();
    }
}
