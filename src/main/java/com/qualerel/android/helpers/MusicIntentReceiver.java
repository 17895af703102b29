/*
 * Maps the headphones-unplugged broadcast and hardware media key presses to music service action
 * intents. Unplugging shows a toast and pauses playback. Each handled media key starts the service
 * with one action.
 */
package com.qualerel.android.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Receiver for hardware media button intents
 * 
 *
 */

public class MusicIntentReceiver extends BroadcastReceiver{
	
	@Override
    public void onReceive(Context ctx, Intent intent) {
        // Becoming noisy is sent when audio output is about to switch back to the speaker, so
        // playback is paused first.
        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Toast.makeText(ctx, "Headphones disconnected.", Toast.LENGTH_SHORT).show();

            // send an intent to our MusicService telling it to pause the audio
            ctx.startService(new Intent("com.qualerel.android.services.musicplayer.action.PAUSE").setPackage("com.qualerel.android"));
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
        	
        	// Media button broadcasts without extras carry no key event and are ignored.
        	if(intent.getExtras() == null){
        		return;
        	}
        	
        	KeyEvent key = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        	
        	// Each press sends both a down and an up event. Acting only on down makes one press
        	// produce one action.
        	if (key.getAction() != KeyEvent.ACTION_DOWN)
                return;
        	
            // Key codes not listed here fall through the switch and do nothing.
            switch (key.getKeyCode()) {
                // The headset hook button and the play/pause key both toggle playback.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                	// setPackage limits the action to this app, which startService needs for
                	// intents that do not name a class on newer Android versions.
                	Intent myToggle = new Intent("com.qualerel.android.services.musicplayer.action.TOGGLE_PLAYBACK");
                	myToggle.setPackage("com.qualerel.android");
                    ctx.startService(myToggle);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                	Intent myplay = new Intent("com.qualerel.android.services.musicplayer.action.PLAY");
                	myplay.setPackage("com.qualerel.android");
                    ctx.startService(myplay);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                	Intent myPause = new Intent("com.qualerel.android.services.musicplayer.action.PAUSE");
                	myPause.setPackage("com.qualerel.android");
                	ctx.startService(myPause);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                	Intent myStop = new Intent("com.qualerel.android.services.musicplayer.action.STOP");
                	myStop.setPackage("com.qualerel.android");
                	ctx.startService(myStop);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                	Intent mySkip = new Intent("com.qualerel.android.services.musicplayer.action.SKIP");
                	mySkip.setPackage("com.qualerel.android");
                	ctx.startService(mySkip);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                	Intent myRewind = new Intent("com.qualerel.android.services.musicplayer.action.REWIND");
                	myRewind.setPackage("com.qualerel.android");
                	ctx.startService(myRewind);
                    break;
            }
        }
    }
}
