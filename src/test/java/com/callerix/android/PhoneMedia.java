package com.callerix.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's media decoder: the media player and MediaMetadataRetriever get each source's
 * duration and size from the file (an MP4 is read for real; anything else counts as one minute
 * of sound), and frames of that size whose shade follows the time asked for.
 */
public class PhoneMedia {
    static final int DEFAULT_DURATION = 60000;
    static final Map<String, int[]> known = new HashMap<>();

    /** {duration ms, width, height} of a source: a URL of the backend or a file path. */
    static synchronized int[] probe(String source) {
        int[] info = known.get(source);
        if (info != null) return info;
        info = new int[]{DEFAULT_DURATION, 0, 0};
        File file = null;
        try {
            if (source.startsWith("http")) {
                file = File.createTempFile("media", ".mp4");
                try (InputStream in = new URL(source).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                file = new File(source.startsWith("file://") ? source.substring(7) : source);
            }
            // only an MP4 ("ftyp" first) is parsed: the parser never ends on other files (an MP3's ID3 tag)
            byte[] head = new byte[8];
            try (InputStream in = Files.newInputStream(file.toPath())) {
                if (in.read(head) < 8 || !new String(head, 4, 4, "ISO-8859-1").equals("ftyp")) throw new java.io.IOException("not an MP4");
            }
            IsoFile iso = new IsoFile(file.getPath());
            try {
                MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
                info[0] = (int) (header.getDuration() * 1000 / header.getTimescale());
                for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                    TrackHeaderBox trackHeader = track.getTrackHeaderBox();
                    if (trackHeader.getWidth() > 0) {
                        info[1] = (int) trackHeader.getWidth();
                        info[2] = (int) trackHeader.getHeight();
                    }
                }
            } finally {
                iso.close();
            }
        } catch (Exception | Error e) {
            info = new int[]{DEFAULT_DURATION, 0, 0};
        } finally {
            if (file != null && source.startsWith("http")) file.delete();
        }
        known.put(source, info);
        return info;
    }

    static String name(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }

    @Implements(android.media.MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        static {
            setMediaInfoProvider(source -> new MediaInfo(probe(name(source))[0], 100));
        }

        @Override
        public void doSetDataSource(DataSource source) {
            // Robolectric's resetter drops the provider after each test; the static block runs once
            setMediaInfoProvider(s -> new MediaInfo(probe(name(s))[0], 100));
            super.doSetDataSource(source);
            int[] info = probe(name(source));
            ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoWidth", info[1]);
            ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoHeight", info[2]);
        }

        /** As MediaPlayer.release does, a released player forgets its listeners: an error handled by releasing gets no completion after it. */
        @org.robolectric.annotation.Implementation
        @Override
        protected void _release() {
            super._release();
            for (String listener : new String[]{"completionListener", "preparedListener", "errorListener", "seekCompleteListener", "infoListener"})
                ReflectionHelpers.setField(ShadowMediaPlayer.class, this, listener, null);
        }

        /** The shadow's pause drops a seek asked for just before it; a device still ends where it sought. */
        @Override
        public void doStop() {
            boolean dropsSeek = getPendingSeek() >= 0 && ReflectionHelpers.getField(this, "nextPlaybackEvent") != null;
            super.doStop();
            if (!dropsSeek) return;
            android.os.Handler handler = ReflectionHelpers.getField(this, "handler");
            Object seekDone = ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "seekCompleteCallback");
            handler.post(() -> {
                if (getPendingSeek() >= 0 && !handler.hasMessages(1, seekDone)) invokeSeekCompleteListener();
            });
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        String source = "";

        @Override
        public void setDataSource(DataSource dataSource) {
            source = name(dataSource);
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            int[] info = probe(source);
            switch (keyCode) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(info[0]);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return String.valueOf(info[1]);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return String.valueOf(info[2]);
                default: return null;
            }
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            int[] info = probe(source);
            if (info[1] == 0) return null;
            float part = Math.min(1f, Math.max(0f, timeUs / 1000f / info[0]));
            Bitmap frame = Bitmap.createBitmap(info[1], info[2], Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.HSVToColor(new float[]{part * 300, 0.6f, 0.8f}));
            return frame;
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime() {
            return getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
    }
}
