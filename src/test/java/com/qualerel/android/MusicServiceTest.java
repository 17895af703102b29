/*
 * Drives MusicService through its start intents under Robolectric and watches the
 * ShadowMediaPlayer objects it creates. The first test logs a user into a StandinServer and fills
 * App.mediaHandler with two uploaded songs. It then sends URL, PAUSE and SKIP actions and checks
 * the player's state and data source after each one. The second test loads one song as the first
 * page of a two-result list and sends SKIP. It then delivers the next page by hand and checks that
 * the handler moves to that page's song and that a URL action is started. Both tests write App's
 * static fields before they build the service.
 */
package com.qualerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qualerel.android.handlers.MediaHandler;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.services.CacheService;
import com.qualerel.android.services.MusicService;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import standin.StandinServer;

/**
 * The music service plays App.mediaHandler's list through MediaPlayer, Robolectric's stand-in for
 * the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	/**
	 * Prefix of every action these tests send; the suffix URL, PAUSE or SKIP is appended to it.
	 */
	private static final String ACTION = "com.qualerel.android.services.musicplayer.action.";

	/**
	 * Builds a CloudFile with only folder, id and name set, which is all the media handler is
	 * given here.
	 */
	private static CloudFile song(long folder, long id, String name) {
		CloudFile song = new CloudFile();
		song.folder = folder;
		song.id = id;
		song.name = name;
		return song;
	}

	@Test
	public void streamsTheListFromItsMediaSessionsPausesAndSkips() {
		StandinServer server = StandinServer.start();
		standin.Store.User user = server.addUser("listener", "secret");
		App app = (App) RuntimeEnvironment.getApplication();
		App.core = app;
		// App.init takes the CacheManager returned by binding a newly created CacheService;
		// App.core is set on the line above, before init runs.
		app.init((CacheManager) Robolectric.buildService(CacheService.class).create().get().onBind(new Intent(app, CacheService.class)));
		Baxide.getInstance().initialize(user.username, "secret");
		long folder = server.store().folder(user, "Documents/Music").id;
		ArrayList<CloudFile> songs = new ArrayList<CloudFile>();
		for (String name : new String[] { "one.mp3", "two.mp3" }) {
			// Each song's id is the document id the StandinServer store assigned, so the service's
			// stream requests name real documents with three bytes of content.
			songs.add(song(folder, server.store().putDocument(folder, name, new byte[] { 1, 2, 3 }).id, name));
		}
		App.mediaHandler.setMediaFromPlaylist(songs);
		// The stream URLs carry the session's random access token, so every source gets its info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records every MediaPlayer the service creates; the later checks read players.get(0) for
		// both songs, so the service is expected to keep one player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		MusicService service = Robolectric.buildService(MusicService.class).create().get();
		// Host.waitFor then polls until exactly one player exists and it has reached STARTED.
		service.onStartCommand(new Intent(ACTION + "URL"), 0, 1);
		Host.waitFor("the first song", () -> players.size() == 1 && players.get(0).getState() == State.STARTED);
		// Kept so that after the skip the test can show the same player was given a different
		// source.
		DataSource first = players.get(0).getDataSource();

		service.onStartCommand(new Intent(ACTION + "PAUSE"), 0, 2);
		assertEquals(State.PAUSED, players.get(0).getState());

		// SKIP does not play the next song in this call: it starts the service again with a URL
		// action. The test takes that intent from the shadow application and delivers it by hand,
		// because Robolectric only records started services.
		service.onStartCommand(new Intent(ACTION + "SKIP"), 0, 3);
		Intent next = shadowOf(app).getNextStartedService();
		assertEquals(ACTION + "URL", next.getAction());
		service.onStartCommand(next, 0, 4);
		Host.waitFor("the second song", () -> players.get(0).getState() == State.STARTED);
		// listPlace is zero-based, so 1 means the second song.
		assertEquals(1, App.mediaHandler.listPlace());
		assertNotEquals(first, players.get(0).getDataSource());
	}

	@Test
	public void skipPastTheLoadedPagePlaysTheSongOfTheNextPage() {
		App app = (App) RuntimeEnvironment.getApplication();
		App.core = app;
		// A new MediaHandler replaces whatever the static field held before this test.
		App.mediaHandler = new MediaHandler();
		ArrayList<CloudFile> page = new ArrayList<CloudFile>();
		page.add(song(1, 2, "one.mp3"));
		App.mediaHandler.setMediaFromPlaylist(page);
		// With one entry loaded and totalResults at 2, the handler has a second page still to
		// fetch.
		App.mediaHandler.totalResults = 2;
		ArrayList<FlowEvent> asked = new ArrayList<FlowEvent>();
		// Only getNextPage matters here: each request the handler makes for the next page is
		// recorded in asked.
		App.mediaHandler.setFlow(new FlowListener() {
			public void folderXmlFlowEvent(FlowEvent flowEvent) {
			}

			public void getNextPage(FlowEvent flowEvent) {
				asked.add(flowEvent);
			}

			public void resolvedPathFlowEvent(FlowEvent flowEvent) {
			}
		}, 1, 1);

		// SKIP on the last loaded entry must make exactly one next-page request, as asserted
		// below.
		Robolectric.buildService(MusicService.class).create().get().onStartCommand(new Intent(ACTION + "SKIP"), 0, 1);
		assertEquals(1, asked.size());
		ArrayList<CloudFile> nextPage = new ArrayList<CloudFile>();
		nextPage.add(song(1, 3, "two.mp3"));
		// The next page is delivered by hand. Idling the main looper for a second then runs the
		// work it posts, before the checks read the started service and the playing file.
		App.mediaHandler.pageRecieved(nextPage);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(ACTION + "URL", shadowOf(app).getNextStartedService().getAction());
		assertEquals("two.mp3", App.mediaHandler.playingFile().name);
	}
}
