/*
 * Runs the app interactively. main reads settings in flag-value pairs, starts the backend, then
 * runs just the session test through JUnit so the Robolectric runner hosts the app, and stops the
 * backend even if that run throws. session reads one action per stdin line, echoes it, hands it to
 * act and prints the screen dump after each. Settings reach it as system properties because it
 * runs in the same JVM, and the exit code is 0 only when the session passed.
 */
package com.callerix.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: the app in its host, driven by a person's actions typed one a line (see README).
 * Settings: --seed FILE (the backend's seed), --gallery DIR (the phone's videos),
 * --facebook ID,EMAIL,TOKEN (the account the Facebook stand-in signs in).
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) throws Exception {
        String seed = Backend.SAMPLE_SEED;
        // Flags are read in pairs; a final flag with no value is skipped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--seed": seed = args[i + 1]; break;
                case "--gallery": System.setProperty("phone.gallery", new File(args[i + 1]).getAbsolutePath()); break;
                case "--facebook":
                    // Limit 3 keeps any further commas in the token; only the id is required.
                    String[] account = args[i + 1].split(",", 3);
                    System.setProperty("facebook.id", account[0]);
                    if (account.length > 1) System.setProperty("facebook.email", account[1]);
                    if (account.length > 2) System.setProperty("facebook.token", account[2]);
                    break;
                default: throw new IllegalArgumentException("unknown setting " + args[i]);
            }
        }
        Backend.start(seed);
        Result result;
        try {
            result = new JUnitCore().run(Request.method(Console.class, "session"));
        } finally {
            Backend.stop();
        }
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        if (System.getProperty("phone.gallery") != null) PhoneGallery.folder = new File(System.getProperty("phone.gallery"));
        Phone phone = new Phone();
        phone.launch();
        System.out.print(phone.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                act(phone, line);
            } catch (IllegalArgumentException | ClassCastException e) {
                System.out.println("cannot: " + e.getMessage());
                continue;
            } catch (RuntimeException e) {
                System.out.println("the app crashed: " + e);
            }
            System.out.print(phone.show());
        }
        phone.close();
    }

    static void act(Phone phone, String line) throws Exception {
        // The line splits into at most three words: action, id and the rest, so "type loginEmail a
        // b" types "a b". n is the third word only when it is a whole number, and 0 otherwise.
        String[] word = line.split("\\s+", 3);
        String id = word.length > 1 ? word[1] : "";
        int n = word.length > 2 && word[2].matches("-?\\d+") ? Integer.parseInt(word[2]) : 0;
        switch (word[0]) {
            case "show": break;
            case "tap": phone.tap(id, n); break;
            case "longtap": phone.longTap(id, n).settle(); break;
            case "type": phone.type(id, word.length > 2 ? word[2] : ""); break;
            case "back": phone.back(); break;
            case "up": phone.up(); break;
            case "menu": phone.menu(id); break;
            case "page": phone.page(id, n); break;
            case "seek": phone.seek(id, n); break;
            case "drag": phone.drag(id, n); break;
            case "pull": phone.pull(id); break;
            case "scroll": phone.scroll(id); break;
            // The id word is the time in ms; a non-number throws NumberFormatException, an
            // IllegalArgumentException, so the loop reports "cannot".
            case "wait": phone.waitMs(Long.parseLong(id)); break;
            case "notification": phone.notification(id); break;
            case "widget": phone.widget(id); break;
            case "key": phone.key(id); break;
            case "focus": phone.focus(id); break;
            case "shot": phone.shot(new File(id)); break;
            default: throw new IllegalArgumentException("unknown action " + word[0]);
        }
    }
}
