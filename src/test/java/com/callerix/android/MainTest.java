package com.callerix.android;

import org.junit.Test;

import java.io.FileWriter;
import java.io.IOException;

/** J8 to J22: the main screen, the home feed and the song lists. */
public class MainTest extends JobTest {
    static long t0 = System.currentTimeMillis();
    static StringBuilder times = new StringBuilder();

    static void dump(String name, String text) {
        times.append(name).append(' ').append(System.currentTimeMillis() - t0).append('\n');
        try (FileWriter w = new FileWriter("/tmp/main-scratch/" + name + ".txt")) {
            w.write(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try (FileWriter w = new FileWriter("/tmp/main-scratch/times.txt")) {
            w.write(times.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void scratch() {
        loggedIn();
        dump("01-home", phone.show() + "\nPREF sent=" + android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app).getAll()
                + "\nLOG " + org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.tag.contains("Violet") || l.tag.contains("GCM") || l.tag.contains("RegIntent")).map(l -> l.tag + ":" + l.msg).collect(java.util.stream.Collectors.toList()));
        phone.tap("mainTabBtn2");
        dump("10-search", phone.show());
        phone.tap("mainTabBtn4");
        dump("11-mypage", phone.show());
        phone.tap("mainTabBtnLayout5");
        dump("12-settings", phone.show());
        phone.back();
        dump("13-back-home", phone.show());
        phone.tap("homeTopSongPlayBtn");
        dump("03-player", phone.show());
        phone.waitMs(1000);
        phone.back();
        dump("04-main-after-player", phone.show());
        phone.tap("playerMainActivityBtn");
        dump("05-paused", phone.show());
        phone.tap("playerMainActivityBtnLayout");
        dump("05b-played", phone.show());
        phone.tap("playerMainActivityTab");
        dump("06-player-again", phone.show());
    }
}
