/*
 * Wraps SoundPool so sounds are loaded and played by enum keys instead of raw pool ids. Each load
 * registers a Sound that holds the pool's sound id. Play looks that Sound up, picks a volume and
 * stores the returned stream id in it, so pause can later stop the latest stream of that key.
 * While disabled, play does nothing.
 */
package com.caltavia.matches.Utilities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundMgr extends SoundPool {


    /**
     * Pairs a loaded sound id with the stream id of its latest play. streamId is 0 until play is
     * first called.
     */
    public static class Sound {
        SoundMgr manager;
        int soundId;
        int streamId;

        public Sound(SoundMgr manager, int soundId) {
            this.manager = manager;
            this.soundId = soundId;
        }

        public void pause() {
            manager.pause(streamId);
        }

    }

    /**
     * Loading the same key again replaces the earlier entry.
     */
    private HashMap<Enum, Sound> sounds = new HashMap<Enum, Sound>();
    private Context context;
    private int streamType;
    private boolean enabled = true;

    public SoundMgr(Activity context, int maxStreams, int streamType,
                    int srcQuality, boolean setControlStream) {
        super(maxStreams, streamType, srcQuality);
        this.context = context;
        this.streamType = streamType;
        // Optionally makes the activity's hardware volume keys control this stream type.
        if (setControlStream) {
            context.setVolumeControlStream(streamType);
        }
    }

    public Sound load(int resId, Enum id) {
        Sound sound = new Sound(this, super.load(context, resId, 1));
        sounds.put(id, sound);
        return sound;
    }

    public Sound play(Enum soundId, float overrideVolume, int priority,
                      int loop, float rate) {
        // Returns null when the manager is disabled or the key was never loaded.
        if (!enabled) return null;

        Sound sound = sounds.get(soundId);
        if (sound == null)
            return null;
        float volume;
        // A negative overrideVolume means the device stream volume is used. For example, a current
        // volume of 5 out of a maximum of 15 plays at 0.333 on both channels.
        if (overrideVolume >= 0) {
            volume = overrideVolume;
        } else {
            AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = mgr.getStreamVolume(streamType);
            float streamVolumeMax = mgr.getStreamMaxVolume(streamType);
            volume = streamVolumeCurrent / streamVolumeMax;
        }
        // This is SoundPool's own overload, keyed by the pool sound id.
        sound.streamId = play(sound.soundId, volume, volume, priority, loop, rate);

        return sound;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keys that were never loaded are ignored.
     */
    public void pause(Enum soundId) {
        Sound sound = sounds.get(soundId);
        if (sound != null) {
            pause(sound.streamId);
        }
    }

}
