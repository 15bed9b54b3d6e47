/*
 * Turns two system broadcasts into PlayerService actions. Unplugging headphones becomes PAUSE,
 * sent only when the service is already running. A media-button press becomes PLAY, NEXT or PREV.
 * The chosen action string is set on an explicit intent for PlayerService and delivered with
 * startService; a broadcast that maps to no action starts nothing.
 */
package com.callerix.android;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns headset media buttons and unplugged headphones into PlayerService actions.
 */
public class EarphonePlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // PAUSE never stops the service, so it is only sent to a running one.
            if (isPlayerServiceRunning(context))
                action = "com.humming.android.PAUSE";
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only the key-down half of a press is handled, so one press sends one action; an
            // intent without a key event is ignored.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            // All four play and pause keys share one action string. Any key not listed here leaves
            // action null.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = "com.humming.android.PLAY";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = "com.humming.android.NEXT";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = "com.humming.android.PREV";
                    break;
            }
        }

        if (action != null) {
            Intent playerIntent = new Intent(context, PlayerService.class);
            playerIntent.setAction(action);
            context.startService(playerIntent);
        }
    }

    /**
     * Searches the running services for PlayerService's class name; passing Integer.MAX_VALUE puts
     * no practical limit on how many are returned.
     */
    boolean isPlayerServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
