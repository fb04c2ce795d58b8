package com.pribezo.motiontracker;

import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack shadow records byte writes only; this one records each short[] chirp
 * with the volume it was played at, and the release of the track.
 */
@Implements(AudioTrack.class)
public class ChirpRecorder extends ShadowAudioTrack {
    static final List<Float> chirpVolumes = new CopyOnWriteArrayList<>();
    static volatile boolean released;
    private volatile float volume;

    @Implementation
    protected void native_setVolume(float left, float right) {
        volume = left;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        chirpVolumes.add(volume);
        return size;
    }

    @Implementation
    protected void native_release() {
        released = true;
    }
}
