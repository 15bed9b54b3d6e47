package com.callerix.android;

import org.junit.Test;

import java.io.FileWriter;
import java.io.IOException;

/** J42 to J61: the player. */
public class PlayerTest extends JobTest {

    void out(String s) {
        try (FileWriter w = new FileWriter("/tmp/player-scratch/out.txt", true)) {
            w.write(s + "\n=========\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void scratch() {
        try {
            loggedIn();
            phone.tap("top100Card1").waitMs(100);
            phone.tap("warningButton");
            PlayerService svc = phone.runningService(PlayerService.class);
            out("SOURCE " + org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(svc.mediaPlayer), "dataSource"));
            phone.tap("playerFullScreenBtn");
            out(phone.show());
            out("orientation " + phone.top().getRequestedOrientation());
            phone.back();
            phone.tap("audioVideoConvertBtn").waitMs(300);
            out(phone.show());
            out("SOURCE " + org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(svc.mediaPlayer), "dataSource"));
            phone.tap("playerInfoBtn");
            android.widget.TextView d = (android.widget.TextView) phone.view("songDescription");
            android.text.Spanned sp = (android.text.Spanned) d.getText();
            android.text.style.ClickableSpan[] spans = sp.getSpans(0, sp.length(), android.text.style.ClickableSpan.class);
            out("spans " + spans.length);
            spans[1].onClick(d);
            phone.settle();
            out(phone.show());
            phone.tap("playerMainActivityTab").waitMs(300);
            out(phone.show());
            ((android.view.ViewGroup) phone.view("tagScrollLayout")).getChildAt(0).performClick();
            phone.settle();
            out(phone.show());
            phone.tap("playerMainActivityTab").waitMs(300);
            phone.tap("playerInfoBtn").tap("curSongUsername").waitMs(300);
            out(phone.show());
        } catch (Throwable t) {
            java.io.StringWriter sw = new java.io.StringWriter();
            t.printStackTrace(new java.io.PrintWriter(sw));
            out(sw.toString());
            out(phone.show());
        }
    }
}
