package com.qualerel.android.helpers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Helper class for managing audio focus
 *
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager mAM;
    private final MusicFocusable mFocusable;

    /**
     * Constructs a AudioFocusHelper object that can be used to request audio focus.
     */
    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        // ctx is used only here and is not stored.
        mAM = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }


    /**
     * Requests audio focus for music playback
     * @return true if the focus request was granted
     */
    public boolean requestFocus() {
        // A failed or delayed request returns false. Focus is requested on the music stream with
        // no time limit.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }

    /** Abandons audio focus. Causes the previous focus owner, if any, to receive focus. */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MusicFocusable appropriately to relay the message.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        LogHelper.d("audio focus changed" + focusChange);
        // Without a focusable, changes are only logged.
        if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // All three losses share one callback, and canDuck is true only for the transient
                // can-duck loss. Other codes are ignored.
                mFocusable.onLostAudioFocus(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);

                break;
        }
        return;

    }
}
