/*
 * Tests media pages in Core: each test puts files into the user's Documents subfolders, logs in,
 * opens the folder with FolderTest.open and clicks a file, then checks the gallery, song list,
 * video view or player state and, for playlists, the Store. MusicService is built by hand, and
 * deliver passes it each started service intent whose action has the MUSIC prefix; playing keeps
 * doing that while it waits for a track name. ShadowMediaPlayer's media info provider and create
 * listener let the tests prepare and watch the players the service makes.
 */
package com.qualerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.qualerel.android.services.MusicService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandinServer;
import standin.Store;

/**
 * Opening images, songs, videos and playlists from a folder page, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Action prefix of the music service's intents; deliver forwards only intents starting with
	 * it.
	 */
	private static final String MUSIC = "com.qualerel.android.services.musicplayer.action.";
	private Store store;
	private Store.User user;
	private Core core;

	@Before
	public void setUp() {
		StandinServer server = StandinServer.start();
		store = server.store();
		user = server.addUser("mia" + store.nextId(), "secret");
		Host.bindCacheService();
		Host.grantStorage();
	}

	/**
	 * Logs in and opens the home drive's folders along the path.
	 */
	private void open(String... path) {
		core = CoreLoginTest.login(user.username);
		FolderTest.open(core, path);
	}

	/**
	 * Long-presses the media page's first song and picks the menu item at index, checking its label.
	 */
	private void pickFromFirstSongsMenu(int index, String label) {
		((ListView) core.findViewById(R.id.media_list)).getChildAt(0).performLongClick();
		Host.idle();
		ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals(label, menu.getAdapter().getItem(index).toString());
		// Passes no view, only the position, to the dialog's item click handling.
		menu.performItemClick(null, index, index);
		Host.idle();
	}

	/**
	 * An 8 by 8 image encoded as PNG, real image bytes the gallery can decode for thumbnails; the
	 * tests store them under .jpg names.
	 */
	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void aJpegOpensTheGalleryOfTheFolderImagesWithThumbnails() throws Exception {
		long pictures = store.folder(user, "Documents/Pictures").id;
		store.putDocument(pictures, "a.jpg", png());
		store.putDocument(pictures, "b.jpg", png());
		// c.txt is not an image, so the gallery holds only a.jpg and b.jpg, and b.jpg, the second,
		// is selected.
		store.putDocument(pictures, "c.txt", "c".getBytes());
		open("Documents", "Pictures");
		FolderTest.row(core, "b.jpg").performClick();

		Gallery gallery = (Gallery) core.flipper.getCurrentView();
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		Host.waitFor("the thumbnail", () -> ((ImageView) gallery.getSelectedView()).getScaleType() == ImageView.ScaleType.FIT_CENTER);
	}

	@Test
	public void theGalleryLoadsTheFolderNextPageAtItsLastImage() throws Exception {
		long pictures = store.folder(user, "Documents/Pictures").id;
		// 21 images: the gallery starts with the first 20 the folder page loaded, and selecting
		// index 19, the last, fetches the 21st.
		for (int i = 0; i < 21; i++) {
			store.putDocument(pictures, String.format("p%02d.jpg", i), png());
		}
		open("Documents", "Pictures");
		FolderTest.row(core, "p05.jpg").performClick();
		Gallery gallery = (Gallery) core.flipper.getCurrentView();
		assertEquals(20, gallery.getAdapter().getCount());
		gallery.setSelection(19);
		Host.waitFor("the next page", () -> gallery.getAdapter().getCount() == 21);
	}

	/**
	 * Hands the services the app started to the music service, as the system would.
	 */
	private static void deliver(MusicService service) {
		Host.idle();
		// Drains every started service intent; ones for other services are dropped, and each music
		// one goes to onStartCommand with start id 1.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (i.getAction() != null && i.getAction().startsWith(MUSIC)) {
				service.onStartCommand(i, 0, 1);
			}
		}
	}

	private void playing(MusicService service, String track) {
		// deliver runs on each check, since each step of playing can start further service
		// intents.
		Host.waitFor(track, () -> {
			deliver(service);
			return text(R.id.media_track_name).equals(track);
		});
	}

	private String text(int id) {
		return ((TextView) core.findViewById(id)).getText().toString();
	}

	@Test
	public void anMp3StreamsFromItsSessionAndTheButtonsReachThePlayer() {
		long music = store.folder(user, "Documents/Music").id;
		Store.Doc song = store.putDocument(music, "one.mp3", new byte[] { 1 });
		song.artist = "Ann";
		song.songName = "First";
		store.putDocument(music, "two.mp3", new byte[] { 2 });
		// Gives every data source a media info 180000 ms long, so the shadow players can prepare
		// and play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each player the service creates, in order; only one is expected, and it also
		// plays the next song.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MusicService service = Robolectric.buildService(MusicService.class).create().get();
		open("Documents", "Music");
		FolderTest.row(core, "one.mp3").performClick();

		Host.waitFor("the song", () -> {
			deliver(service);
			return players.size() == 1 && players.get(0).getState() == State.STARTED;
		});
		assertEquals("Ann", text(R.id.media_artist_name));
		assertEquals("First", text(R.id.media_track_name));
		// The resume button pauses a playing song; its intent is delivered at once, so the state
		// is checked without waiting.
		core.findViewById(R.id.resumebutton).performClick();
		deliver(service);
		assertEquals(State.PAUSED, players.get(0).getState());
		core.findViewById(R.id.media_skip).performClick();
		Host.waitFor("the next song", () -> {
			deliver(service);
			return players.get(0).getState() == State.STARTED;
		});
		assertEquals("two.mp3", text(R.id.media_track_name));
	}

	@Test
	public void skipPastTheLoadedSongsPlaysTheFolderNextPage() {
		long music = store.folder(user, "Documents/Music").id;
		for (int i = 0; i < 21; i++) {
			store.putDocument(music, String.format("s%02d.mp3", i), new byte[] { (byte) i });
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		MusicService service = Robolectric.buildService(MusicService.class).create().get();
		open("Documents", "Music");
		FolderTest.row(core, "s05.mp3").performClick();
		playing(service, "s05.mp3");
		ListView songs = (ListView) core.findViewById(R.id.media_list);
		// The song list holds the 20 songs of the folder's first page; s20 is not loaded yet.
		assertEquals(20, songs.getAdapter().getCount());
		songs.setSelection(19);
		Host.idle();
		// The row for position 19 is child 19 minus the first visible position.
		songs.getChildAt(19 - songs.getFirstVisiblePosition()).performClick();
		playing(service, "s19.mp3");
		core.findViewById(R.id.media_skip).performClick();
		// Skipping past s19, the last loaded song, fetches the next page, plays s20 and grows the
		// list to 21.
		playing(service, "s20.mp3");
		assertEquals(21, songs.getAdapter().getCount());
	}

	@Test
	public void aVideoPlaysInTheVideoViewFromItsSessionUrl() {
		long movies = store.folder(user, "Documents/Movies").id;
		Store.Doc clip = store.putDocument(movies, "clip.mp4", new byte[] { 5 });
		open("Documents", "Movies");
		FolderTest.row(core, "clip.mp4").performClick();

		ShadowVideoView video = shadowOf((VideoView) core.findViewById(R.id.media_video));
		Host.waitFor("the video", () -> video.getCurrentVideoState() == ShadowVideoView.START);
		Uri uri = Uri.parse(video.getVideoURIString());
		assertEquals("/v1/documents/" + movies + "/" + clip.id + "/1", uri.getPath());
		assertArrayEquals(new long[] { movies, clip.id }, store.session(uri.getQueryParameter("access_token")));
	}

	@Test
	public void aPlaylistOfTheSongsIsStoredAndOpensInTheMediaPage() {
		long documents = store.folder(user, "Documents").id;
		store.putDocument(documents, "one.mp3", new byte[] { 1 });
		store.putDocument(documents, "two.mp3", new byte[] { 2 });
		open("Documents");
		FolderTest.row(core, "two.mp3").performClick();
		Host.idle();

		// Pages shown before the playlist dialog; creating the playlist must bring the count back
		// to this, closing the page it opened.
		int pages = core.flipper.getChildCount();
		pickFromFirstSongsMenu(1, "New playlist");
		((EditText) core.findViewById(R.id.playlist_name_field)).setText("mix");
		core.findViewById(R.id.playlist_create_button).performClick();
		long playlists = store.folder(user, "Documents/Music/Playlists").id;
		Host.waitFor("the stored playlist", () -> store.document(playlists, "mix.m3u") != null && core.flipper.getChildCount() == pages);
		assertEquals(R.id.media_page, core.flipper.getCurrentView().getId());
		// each song: its reference, its title line, then its path from the playlist's folder
		String m3u = new String(store.document(playlists, "mix.m3u").bytes);
		// Paths are relative to Playlists: one.mp3 sits in Documents, two levels up, so it is
		// written as ../../one.mp3.
		assertTrue(m3u, m3u.contains("\n#EXTINF:") && m3u.contains("one.mp3\n../../one.mp3\n"));

		// Back returns to Documents, from which Music and Playlists are opened to play the stored
		// list.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		FolderTest.row(core, "Music").performClick();
		FolderTest.waitForPage(core, "Music");
		FolderTest.row(core, "Playlists").performClick();
		FolderTest.waitForPage(core, "Playlists");
		FolderTest.row(core, "mix.m3u").performClick();
		Host.waitFor("the playlist's songs", () -> core.flipper.getCurrentView().getId() == R.id.media_page);
		assertEquals(2, ((ListView) core.findViewById(R.id.media_list)).getAdapter().getCount());
		// App.mediaHandler holds the songs the media page now lists, with one.mp3 first as in the
		// playlist.
		assertEquals("one.mp3", App.mediaHandler.getItem(0).name);
	}

	@Test
	public void removingAnEarlierSongKeepsThePlayingOne() {
		long music = store.folder(user, "Documents/Music").id;
		store.putDocument(music, "one.mp3", new byte[] { 1 });
		store.putDocument(music, "two.mp3", new byte[] { 2 });
		open("Documents", "Music");
		FolderTest.row(core, "two.mp3").performClick();
		Host.idle();

		// The first song is one.mp3 while two.mp3 plays; removing it leaves one song and keeps
		// two.mp3 playing.
		pickFromFirstSongsMenu(0, "Remove");
		assertEquals(1, App.mediaHandler.count());
		assertEquals("two.mp3", App.mediaHandler.playingFile().name);
	}
}
