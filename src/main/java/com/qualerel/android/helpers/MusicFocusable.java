package com.qualerel.android.helpers;

/**
 * Receives audio focus changes relayed by AudioFocusHelper
 */

public interface MusicFocusable {

    /** Focus gained */
    public void onGainedAudioFocus();

    /** Focus lost */
    public void onLostAudioFocus(boolean canDuck);
}
