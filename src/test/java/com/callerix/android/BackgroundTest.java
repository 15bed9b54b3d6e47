package com.callerix.android;

import org.junit.Test;

import java.io.FileWriter;

/** J62 to J71: background playback. */
public class BackgroundTest extends JobTest {
    FileWriter out;
    void log(String s) throws Exception { out.write(s + "\n"); out.flush(); }
    String brief() { String s = phone.show(); return s.substring(s.indexOf("notification:") >= 0 ? s.indexOf("notification:") : s.indexOf("widget:")); }

    @Test
    public void scratch() throws Exception {
        out = new FileWriter("/tmp/bg/scratch.txt");
        loggedIn();
        phone.tap("homeTopSongPlayBtn").waitMs(2000);
        if (phone.views("warningButton").size() > 0) phone.tap("warningButton");
        PlayerService s = phone.runningService(PlayerService.class);
        log("A " + phone.top() + " playing=" + s.playing + " pos=" + s.mediaPlayer.getCurrentPosition() + "\n" + brief());
        phone.widget("widgetPlay");
        log("B widget play: playing=" + s.playing + "\n" + brief());
        phone.widget("widgetPlayLayout");
        log("C widget playLayout: playing=" + s.playing + "\n" + brief());
        phone.key("play");
        log("D key play: playing=" + s.playing + "\n" + brief());
        phone.key("play");
        log("E key play: playing=" + s.playing);
        phone.key("unplug");
        log("F unplug: playing=" + s.playing);
        phone.key("unplug");
        log("G unplug: playing=" + s.playing);
        phone.back().back();
        log("H after back: " + phone.top() + " service=" + phone.runningService(PlayerService.class));
        phone.notification("smallNotiTitle");
        log("I " + phone.top());
    }
}
