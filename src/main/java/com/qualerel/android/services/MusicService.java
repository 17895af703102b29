package com.qualerel.android.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.qualerel.android.App;
import com.qualerel.android.helpers.AudioFocusHelper;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.MusicFocusable;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.objects.CloudFile;

import java.io.File;
import java.io.IOException;

/**
 * Plays App.mediaHandler's list through a MediaPlayer on the actions sent by MediaHandler, the
 * media page and MusicIntentReceiver, and keeps the handler's display in step.
 */
public class MusicService extends Service implements MusicFocusable, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION = "com.qualerel.android.services.musicplayer.action.";

	/**
	 * Runs on the main looper, like the player's callbacks and the stream result, so these fields
	 * are only touched from one thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioFocusHelper focus;
	private MediaPlayer player;
	// The song in the player, whether it is ready, whether it should play, and whether the loss of
	// audio focus paused it.
	private CloudFile song;
	private boolean prepared;
	private boolean playing;
	private boolean focusPaused;

	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (player != null && player.isPlaying()) {
				App.mediaHandler.displayProgressUpdate(player.getCurrentPosition());
				// Posts itself again each second only while the player is playing, so a pause ends
				// the chain.
				handler.postDelayed(this, 1000);
			}
		}
	};

	// A skip past the loaded songs makes MediaHandler ask its flow for the next page; pageRecieved
	// then moves activeMedia onto the list (or back to the first song) without playing it.
	private final Runnable pageWait = new Runnable() {
		@Override
		public void run() {
			if (App.mediaHandler.inPageCheck()) {
				App.mediaHandler.downloadFile(2);
			} else {
				// Polls each second until the next page is in; halt and release remove it.
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focus = new AudioFocusHelper(getApplicationContext(), this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogHelper.d("music service " + intent.getAction());
		// A media button can start the service before the app has made its handlers.
		if (App.mediaHandler == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// An action not listed here is ignored.
		switch (intent.getAction()) {
			case ACTION + "URL":
				stream();
				break;
			case ACTION + "PLAY":
				play();
				break;
			case ACTION + "PAUSE":
				pause();
				break;
			case ACTION + "TOGGLE_PLAYBACK":
				if (playing) {
					pause();
				} else {
					play();
				}
				break;
			case ACTION + "STOP":
				release();
				App.mediaHandler.displayPlay();
				App.mediaHandler.displayProgressBar(0);
				stopSelf();
				break;
			case ACTION + "SKIP":
				skip();
				break;
			case ACTION + "REWIND":
				rewind();
				break;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the song in the player, or plays the current song from the download folder, where
	 * MediaHandler.downloadFile has it before it sends PLAY, or else streams it.
	 */
	private void play() {
		CloudFile file = App.mediaHandler.playingFile();
		if (file == null) {
			return;
		}
		playing = true;
		focusPaused = false;
		// For the same song, resume if it is prepared; otherwise onPrepared starts it, because
		// playing is now true.
		if (file == song) {
			if (prepared) {
				start();
			}
			return;
		}
		File local = new File(SDCardHelper.getExternalFilesDir() + "/Downloads/" + file.name);
		if (local.exists()) {
			load(file, local.getPath());
		} else {
			stream();
		}
	}

	/**
	 * Streams the current song from the URL of its media session, fetched off the main thread.
	 */
	private void stream() {
		final CloudFile file = App.mediaHandler.playingFile();
		if (file == null) {
			return;
		}
		playing = true;
		// getURL is fetched off the main thread and the result is posted back, because load must
		// run on the main thread.
		new Thread() {
			public void run() {
				// getURL reads the handler's current song, which a skip may have moved past the list.
				if (file != App.mediaHandler.playingFile()) {
					return;
				}
				final String url = App.mediaHandler.getURL();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Paused, stopped or moved to another song meanwhile.
						if (!playing || file != App.mediaHandler.playingFile()) {
							return;
						}
						if (url.equals("failed")) {
							LogHelper.e("MusicService", "no media session for " + file.name);
							pause();
							return;
						}
						load(file, url);
					}
				});
			}
		}.start();
	}

	private void load(CloudFile file, String source) {
		if (player == null) {
			player = new MediaPlayer();
			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			// reset puts a used player back to idle, since setDataSource throws in any other
			// state.
			halt();
		}
		// song is set before prepareAsync, so play and the stream result see the song that is
		// loading.
		song = file;
		App.mediaHandler.displaySong();
		try {
			player.setDataSource(source);
			// Returns at once; onPrepared or onError follows on the main thread.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			LogHelper.e("MusicService", "cannot play " + file.name + ": " + e);
			// Clearing song lets a later play load this file again.
			song = null;
			pause();
		}
	}

	private void start() {
		// Without audio focus the song stays paused rather than playing over other audio.
		if (!focus.requestFocus()) {
			LogHelper.d("music service has no audio focus");
			pause();
			return;
		}
		// Undoes any ducking left over from an earlier loss of focus.
		player.setVolume(1.0f, 1.0f);
		player.start();
		App.mediaHandler.displayPause();
		// Removed first, so a second start does not run two progress chains.
		handler.removeCallbacks(progress);
		handler.post(progress);
	}

	private void pause() {
		playing = false;
		focusPaused = false;
		if (player != null && player.isPlaying()) {
			player.pause();
		}
		handler.removeCallbacks(progress);
		App.mediaHandler.displayPlay();
	}

	private void skip() {
		if (App.mediaHandler.playingFile() == null) {
			return;
		}
		halt();
		// nextFile can move past the loaded songs; then pageWait waits for the next page instead
		// of playing.
		App.mediaHandler.nextFile();
		if (!App.mediaHandler.inPageCheck()) {
			handler.postDelayed(pageWait, 1000);
		}
	}

	/**
	 * Starts the song over once it has played a few seconds, else goes to the previous song.
	 */
	private void rewind() {
		// After more than 3000 ms (three seconds) a rewind restarts the song instead of going
		// back.
		if (prepared && player.getCurrentPosition() > 3000) {
			player.seekTo(0);
			return;
		}
		if (App.mediaHandler.playingFile() == null) {
			return;
		}
		halt();
		App.mediaHandler.prieviousFile();
	}

	/**
	 * Empties the player for the next song.
	 */
	private void halt() {
		if (player != null) {
			// reset keeps the player for reuse, while release would need a new MediaPlayer.
			player.reset();
		}
		song = null;
		prepared = false;
		handler.removeCallbacks(progress);
		handler.removeCallbacks(pageWait);
	}

	private void release() {
		// Also drops a stream result that is still pending, so nothing loads after a stop.
		handler.removeCallbacksAndMessages(null);
		if (player != null) {
			player.release();
			player = null;
		}
		song = null;
		prepared = false;
		playing = false;
		focus.abandonFocus();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		App.mediaHandler.displayProgressBar(mp.getDuration());
		// Starts only if no pause came while the song was preparing.
		if (playing) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		skip();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogHelper.e("MusicService", "media player error " + what + " " + extra);
		// halt comes first: reset clears the error state so the player can take a new source.
		halt();
		pause();
		// Returning true keeps MediaPlayer from calling onCompletion after the error.
		return true;
	}

	@Override
	public void onGainedAudioFocus() {
		if (player != null) {
			player.setVolume(1.0f, 1.0f);
		}
		// Resumes only after a pause caused by losing focus, never after a pause the user chose.
		if (focusPaused) {
			play();
		}
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		if (player == null || !player.isPlaying()) {
			return;
		}
		if (canDuck) {
			// Ducks to a tenth of full volume; onGainedAudioFocus and start restore it to 1.0.
			player.setVolume(0.1f, 0.1f);
		} else {
			pause();
			// Set after pause(), because pause() clears it.
			focusPaused = true;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
