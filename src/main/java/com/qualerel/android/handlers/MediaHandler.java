/*
 * Keeps a list of cloud files and an index into it, plays the current item and shows playback
 * state in a media layout. The navigation calls (nextFile, prieviousFile, playSelected) move the
 * index and then call downloadFile. downloadFile either passes a play or skip action to the
 * ListNavigation callback for a local copy, starts a stream through a service intent, or fetches
 * the file on a background thread. When the index runs past the loaded list and more results
 * exist, getPage asks the FlowListener for the next page, and pageRecieved appends it and clears
 * the page flag that the waiting loops poll. Video playback fetches a session reply in the
 * background, parses it into a URL that carries a token, and starts a VideoView.
 */
package com.qualerel.android.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.adapters.PlayListAdapter;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements BaxideCaller so the background session fetch started in getSessionAndPlayAsync
 * reports back through fetchResult and the fetchError methods.
 */
public class MediaHandler implements BaxideCaller {
    /**
     * Loaded items in play order. activeMedia indexes into it, and pages from the flow listener
     * are appended to its end.
     */
    public ArrayList<CloudFile> mediaList;
    public PlayListAdapter playAdapter;
    /**
     * True while playing (set by displayPause) and false when paused (set by displayPlay).
     * displayExistingProgress redraws the button from it.
     */
    public boolean playState;
    public CloudFile playingImage;
    public String folderPath;
    public long folderId;
    public int folderType;
    public FileListAdapter mediaAdapter;
    /**
     * Pages loaded so far. pageRecieved raises it for each non-null page, and loadAllPages stops
     * when it does not rise.
     */
    public int currentPage;
    /**
     * Total items in the folder, non-media ones included. It is compared with mediaList.size() +
     * nonMediaCount to decide whether more pages remain.
     */
    public int totalResults;
    public boolean pageEvent;
    public ArrayList<View> musicFlipper;
    private RelativeLayout media;
    public boolean downloading = false;
    /**
     * Folder items that are absent from mediaList but still count toward totalResults.
     */
    public int nonMediaCount = 0;
    public int sortType = 0;

    /**
     * Video position saved by storeVideoPositon and restored by the no-argument setVideoPosition.
     */
    private int lastPlayTime = 0;
    /**
     * timeRemaining and intProgress hold the last values from displayProgressUpdate, so
     * displayExistingProgress can redraw a new layout without waiting for the next update.
     */
    private String timeRemaining;
    private int intProgress;
    private int duration;
    private ProgressBar progressBar;
    private VideoView videoView = null;
    public boolean isFavorite;
    /**
     * Index of the current item in mediaList. It can sit at or past the end while a page is
     * awaited, so readers check the range first.
     */
    private int activeMedia;
    private Queue<Integer> downloadingFiles;
    private FlowListener flow;
    private ListNavigation navigate;

    /**
     * True from getPage until pageRecieved runs. loadAllPages and progressWithSong wait on it in
     * one-second sleeps.
     */
    private boolean mediaPageEvent;


    /**
     * Starts with an empty list, so count, getItem and addItem work before any setMedia call.
     */
    public MediaHandler() {
        this.mediaList = new ArrayList();
        downloadingFiles = new LinkedList<Integer>();
    }

    /**
     * Binds the layout whose child views the display methods look up by id. The bar stays hidden
     * until a duration is known.
     */
    public void setDisplayObjects(RelativeLayout media) {
        this.media = media;
        this.progressBar = (ProgressBar) media.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the play icon for the paused state. playState is updated even with no layout bound, so
     * a later displayExistingProgress still draws the right icon.
     */
    public void displayPlay() {
        playState = false;
        if (this.media != null) {
            Button playButton = (Button) media.findViewById(R.id.resumebutton);
            playButton.setBackgroundResource(R.drawable.media_play_84);
        }

    }

    /**
     * Counterpart of displayPlay: it marks playback as running and shows the pause icon.
     */
    public void displayPause() {
        playState = true;
        if (this.media != null) {
            Button playButton = (Button) media.findViewById(R.id.resumebutton);
            playButton.setBackgroundResource(R.drawable.media_pause_84);
        }

    }

    /**
     * getArtist and getTitle both index mediaList at activeMedia, so the index must be in range
     * even with no layout bound, because the log line calls getArtist first.
     */
    public void displaySong() {
        LogHelper.d("mediahandler Dislay song " + media + getArtist());
        if (this.media != null) {
            TextView artist = (TextView) media.findViewById(R.id.media_artist_name);
            artist.setText(getArtist());
            TextView track = (TextView) media.findViewById(R.id.media_track_name);
            track.setText(getTitle());

        }
    }

    /**
     * Stores the duration for the remaining-time sum in displayProgressUpdate. A duration of zero
     * hides the bar and blanks both time labels.
     */
    public void displayProgressBar(final int duration) {
        this.duration = duration;
        if (this.media != null) {

            String time = toTime(duration);

            progressBar.setMax(duration);
            progressBar.setVisibility(View.VISIBLE);
            if (progressBar != null && duration == 0) {
                progressBar.setVisibility(View.INVISIBLE);
                TextView playTime = (TextView) media.findViewById(R.id.media_progress_time);
                playTime.setText(" ");
                TextView playRemain = (TextView) media.findViewById(R.id.media_remaining_time);
                playRemain.setText(" ");
            }
        }
    }

    /**
     * Redraws everything from cached state when the layout is rebuilt: the button from playState,
     * the bar and labels from duration, intProgress and timeRemaining, and then the song text. It
     * reads media and progressBar without null checks, so setDisplayObjects must have run first.
     */
    public void displayExistingProgress() {
        if (!playState) {
            displayPlay();
        } else {
            displayPause();
        }
        LogHelper.d("mediaHandler displayExistingProgress " + duration + intProgress);
        if (duration == 0) {
            progressBar.setVisibility(View.INVISIBLE);
            TextView playTime = (TextView) media.findViewById(R.id.media_progress_time);
            playTime.setText(" ");
            TextView playRemain = (TextView) media.findViewById(R.id.media_remaining_time);
            playRemain.setText(" ");
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(duration);
            progressBar.setProgress(intProgress);
            TextView playTime = (TextView) media.findViewById(R.id.media_progress_time);
            playTime.setText(toTime(intProgress));
            TextView playRemain = (TextView) media.findViewById(R.id.media_remaining_time);
            playRemain.setText(timeRemaining);
        }
        displaySong();
    }

    /**
     * Takes the playback position in milliseconds. Each view change is posted, so it runs on the
     * UI thread whatever thread calls this.
     */
    public void displayProgressUpdate(final int position) {
        if (this.media != null) {
            if (progressBar == null) {
                progressBar = (ProgressBar) media.findViewById(R.id.progressBar);
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        progressBar.setMax(position);
                    }
                });

            } else {
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(position);
                    }
                });
            }
            // toTime returns null only for negative input, and the label is then left as it is.
            final String progress = toTime(position);
            intProgress = position;

            if (progress != null) {
                TextView playTime = (TextView) media.findViewById(R.id.media_progress_time);
                playTime.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView playTime = (TextView) media.findViewById(R.id.media_progress_time);
                        playTime.setText(progress);
                    }
                });
            }
            // Example: a duration of 200000 and a position of 65000 give 135 seconds, shown as
            // 2:15. A position past the duration makes the value negative, so remaining is null
            // and is only logged.
            final String remaining = toTime(duration - position);
            timeRemaining = remaining;

            if (remaining != null) {

                TextView playRemain = (TextView) media.findViewById(R.id.media_progress_time);
                playRemain.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView playRemain = (TextView) media.findViewById(R.id.media_remaining_time);
                        playRemain.setText(remaining);
                    }
                });

            } else {
                LogHelper.d("Remaining came back null" + (duration) + " " + position);
            }
        }
    }

    /**
     * Hides the bar and blanks both labels before a new track loads. It returns early when the bar
     * is unbound and no layout is set.
     */
    void resetProgressBar() {
        if (progressBar == null) {
            if(media == null){
                return;
            }
            progressBar = (ProgressBar) media.findViewById(R.id.progressBar);
        }
        progressBar.setVisibility(View.INVISIBLE);
        TextView playTime = (TextView) media.findViewById(R.id.media_progress_time);
        playTime.setText(" ");
        TextView playRemain = (TextView) media.findViewById(R.id.media_remaining_time);
        playRemain.setText(" ");
    }

    /**
     * Formats milliseconds as m:ss and cuts off to whole seconds. Example: 125999 becomes 125
     * seconds, which is 2 minutes 5 seconds, giving 2:05, and 600000 gives 10:00. Minutes are not
     * folded into hours.
     */
    String toTime(int progressTime) {
        if (progressTime < 0) return null;
        progressTime /= 1000;
        String minutes = progressTime / 60 + ":";
        int secondsRaw = progressTime % 60;
        if (secondsRaw < 10) {
            return minutes + "0" + secondsRaw;
        } else {
            return minutes + secondsRaw;
        }
    }

    /**
     * Replaces the list and selects fileId as the index into it, together with the folder context.
     * Nothing loads or plays until a navigation or download call.
     */
    public void setMedia(ArrayList<CloudFile> mediaList, int fileId, CloudFile playingImage, String path, Long folderId, int folderType) {
        this.mediaList = mediaList;
        this.activeMedia = fileId;
        this.playingImage = playingImage;
        this.folderPath = path;
        this.folderId = folderId;
        this.folderType = folderType;
    }

    /**
     * Same as setMedia but keeps the current list, so fileId must index the list already held.
     */
    public void setMediaData(int fileId, CloudFile playingImage, String path, Long folderId, int folderType) {

        this.activeMedia = fileId;
        this.playingImage = playingImage;
        this.folderPath = path;
        this.folderId = folderId;
        this.folderType = folderType;
    }

    /**
     * Swaps the list and the image but leaves activeMedia unchanged.
     */
    public void setMediaList(ArrayList<CloudFile> mediaList, CloudFile playingImage) {
        this.mediaList = mediaList;
        this.playingImage = playingImage;
    }

    /**
     * Treats the list as complete by setting totalResults to its size, so nextFile wraps to the
     * start instead of asking for a page.
     */
    public void setMediaFromPlaylist(ArrayList<CloudFile> mediaList) {
        this.mediaList = mediaList;
        this.activeMedia = 0;
        this.totalResults = mediaList.size();
    }

    public void setNavagation(ListNavigation nav) {
        this.navigate = nav;
    }

    /**
     * Supplies the page source. Without it, getPage restarts from the first item instead of
     * fetching.
     */
    public void setFlow(FlowListener flow, int currentPage, long folderId) {
        this.flow = flow;
        this.currentPage = currentPage;
        this.folderId = folderId;
    }

    //Gets the file that is supposed to be playing and returns it.
    public CloudFile playingFile() {
        // An index out of range is expected between nextFile stepping past the end and
        // pageRecieved appending the page.
        if (mediaList == null || activeMedia >= mediaList.size() || activeMedia <= -1) {
            return null;
        }
        LogHelper.d("playing file is : " + activeMedia + " " + mediaList.get(activeMedia).name);
        return mediaList.get(activeMedia);
    }

    //Moves to the next file in the list
    public void nextFile() {
        if (mediaList == null) return;
        activeMedia = activeMedia + 1;


        // Past the end, a page is requested if loaded plus non-media items are fewer than
        // totalResults, and play then continues once the page arrives; otherwise the index wraps
        // to 0. Example: 20 loaded, 2 non-media and a total of 30 request a page, while a total of
        // 22 wraps.
        if (activeMedia >= mediaList.size()) {
            LogHelper.d("Get medai " + mediaList.size() + " " + nonMediaCount + " " + totalResults + " " + !(mediaList.size() + nonMediaCount >= totalResults));
            if ((mediaList.size() + nonMediaCount < totalResults)) {
                getPage();
                return;
            } else {
                activeMedia = 0;
            }
        }
        // Task 2 plays a complete local copy, or streams the item when there is none.
        downloadFile(2);
        playingFile();
    }

    /**
     * Steps back one and wraps from the first item to the last loaded one. No page is fetched on
     * this path.
     */
    public CloudFile prieviousFile() {
        activeMedia = activeMedia - 1;
        if (activeMedia < 0) {
            activeMedia = mediaList.size() - 1;
        }
        downloadFile(2);
        return playingFile();
    }

    /**
     * True while activeMedia is at or below the last loaded index, so that no page fetch is needed
     * for it.
     */
    public boolean inPageCheck() {
        LogHelper.d("increase page " + activeMedia + " " + (mediaList.size() - 1));
        return activeMedia <= mediaList.size() - 1;
    }


    /**
     * The flag is set before the request, so pollers see it even if the listener calls
     * pageRecieved before getNextPage returns.
     */
    void getPage() {
        mediaPageEvent = true;
        if (flow != null) {
            flow.getNextPage(null);
        } else {
            //No flow listener to fetch more pages: restart from the first item.
            activeMedia = 0;
            downloadFile(2);
            playingFile();
        }
    }



    /**
     * Returns false only when activeMedia is outside the list, and true otherwise, even when the
     * fetch it starts finishes later. The task code picks the music-service action: 0 plays, 1
     * skips and 2 plays or streams.
     */
    public boolean downloadFile(final int task) {
        if (mediaList != null && activeMedia < mediaList.size() && activeMedia > -1) {
            final CloudFile cFile = mediaList.get(activeMedia);
            resetProgressBar();
            LogHelper.d("download file");

            // A local copy counts only if its length equals the size in the list item, so a
            // partial download is fetched again.
            String path = SDCardHelper.getExternalFilesDir()+ "/Downloads/" + mediaList.get(activeMedia).name;
            File existingFile = new File(path);
            if (existingFile.exists() && existingFile.length() == mediaList.get(activeMedia).size) {
                LogHelper.d("navigation before crash = " + navigate);
                // A complete local copy passes the PLAY action for tasks 0 and 2 and the SKIP
                // action for task 1.
                if(task == 0 || task == 2) {
                    navigate.showProgress(false, "MusicService", "com.qualerel.android.services.musicplayer.action.PLAY");
                } if (task == 1) {
                    navigate.showProgress(false, "MusicService", "com.qualerel.android.services.musicplayer.action.SKIP");
                }
                return true;
            } else if (task == 2) {
                streamSong();
                return true;
            }else {
                // Tasks other than 2 show a wait message and fetch through the cache manager on a
                // new thread. downloading stays true until that thread ends, and downloadIdle
                // reports it.
                navigate.showProgress(true, "Fetching track...", "Please wait");
                downloading = true;
                new Thread() {
                    public void run() {
                        // A non-null result means the file is now available. Tasks 0 and 1 then
                        // pass PLAY or SKIP, while any other task and a failed fetch just hide the
                        // progress. These callbacks run on the background thread.
                        if (App.cacheMng.loadDocumentAsFile(CacheService.FILE_EVENT, 0L, 0L, cFile, -1, true, null) != null) {
                            if (task == 0) {
                                navigate.showProgress(false, "MusicService", "com.qualerel.android.services.musicplayer.action.PLAY");
                            } else if (task == 1) {
                                navigate.showProgress(false, "MusicService", "com.qualerel.android.services.musicplayer.action.SKIP");
                            } else {
                                navigate.showProgress(false, null, null);
                            }
                        } else {
                            navigate.showProgress(false, null, null);
                        }
                        downloading = false;
                    }
                }.start();
                return true;
            }
        }
        return false;

    }

    /**
     * Uses the file name when the item has no title. activeMedia must be in range.
     */
    public String getTitle() {
        LogHelper.d("Getting title " + mediaList.get(activeMedia).title + " " + mediaList.get(activeMedia).name);

        return mediaList.get(activeMedia).title != null ? mediaList.get(activeMedia).title : mediaList.get(activeMedia).name;
    }

    /**
     * Returns the string "failed" instead of null when the session cannot be fetched or parsed.
     */
    public String getURL() {
        String path = getSession();
        if (path == null) {
            path = "failed";
        }
        return path;
    }

    /**
     * Uses the file name when the item has no artist.
     */
    public String getArtist() {
        return mediaList.get(activeMedia).artist != null ? mediaList.get(activeMedia).artist : mediaList.get(activeMedia).name;
    }

    public CloudFile getImage() {
        return playingImage;
    }


    public boolean downloadIdle() {
        return !downloading;
    }

    public int listPlace() {
        return activeMedia;
    }

    public int listSize() {
        if (mediaList != null) {
            return mediaList.size();
        }
        return 0;
    }

    /**
     * A null page marks the end of the feed and sends playback back to the first item.
     */
    public void pageRecieved(ArrayList<CloudFile> files) {
        if (files == null) {
            activeMedia = 0;
            mediaPageEvent = false;
            return;
        }
        // Each non-null page counts toward currentPage, even an empty one, and its items go to the
        // end of the list.
        currentPage = currentPage + 1;
        for (int count = 0; count < files.size(); count++) {
            mediaList.add(files.get(count));
        }
        // Assumes 20 items per page. If the index is still past the end and every page is counted
        // in, play restarts at 0; otherwise nextFile steps on, which can ask for another page.
        // Example: currentPage 3, nonMediaCount 1 and a total of 55 give 61, which is at least 55,
        // so it wraps.
        if (activeMedia >= mediaList.size() && (currentPage * 20 + nonMediaCount) >= totalResults) {
            activeMedia = 0;
            LogHelper.d("setting to start of list with page " + currentPage + " results " + totalResults);
        } else if (activeMedia >= mediaList.size()) {
            nextFile();
        }
        // Cleared last, so the waiting loops resume only after the list and the index are updated.
        mediaPageEvent = false;

    }

    public void loadAllPages() {
        // getPage only sets a flag and asks the flow listener for a page, so each request waits
        // until pageRecieved clears the flag, and the loop stops at a page that adds nothing. With
        // no flow listener there is nothing to load. It must not run on the UI thread.
        while (flow != null && mediaList.size() + nonMediaCount < totalResults) {
            // The page count before the request. If it has not risen after the wait, a null page
            // ended the feed.
            int page = currentPage;
            getPage();
            while (mediaPageEvent) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogHelper.d("Interupt exception in sleeping thread");
                }
            }
            if (currentPage == page) {
                return;
            }
        }
    }


    /**
     * Blocks the calling thread until a pending page arrives, then plays or streams the selected
     * item. It returns at once when no page is pending, and it must stay off the UI thread because
     * it sleeps in one-second steps.
     */
    public void progressWithSong() {
        if (!mediaPageEvent) {
            return;
        }
        while (mediaPageEvent) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogHelper.d("Interupt exception in sleeping thread");
            }
        }
        LogHelper.d("Progressingwithsong");
        downloadFile(2);
        playingFile();

    }

    /**
     * Uses the item's path as the session address, or builds one from folder and id when the path
     * is missing or starts with ../. It fetches that address with Baxide.getSession and returns
     * the parsed stream URL, or null on an exception or an empty reply.
     */
    String getSession() {
        byte[] result = null;
        try {
            String url = mediaList.get(activeMedia).path;
            LogHelper.d("Path being retireved is " + url + " " + mediaList.get(activeMedia).folder);
            if (url != null && url.startsWith("../")) {
                url = null;
            }
            url = url != null ? url : "https://os.storage-host.example/v1/documents/" + mediaList.get(activeMedia).folder + "/" + mediaList.get(activeMedia).id + "/session";

            result = Baxide.getSession(url);
            LogHelper.d("session results " + result + " ");
        } catch (BaxideException e) {
            e.printStackTrace();
            return null;
        }
        if (result != null && result.length > 0) {
            return readSessionResult(result);
        } else {
            return null;
        }
    }


    /**
     * Gives the address that getSession would fetch, by the same rule, without fetching it.
     */
    public String sessionURL() {
        String url = mediaList.get(activeMedia).path;
        LogHelper.d("Path being retireved is " + url + " " + mediaList.get(activeMedia).folder);
        if (url != null && url.startsWith("../")) {
            url = null;
        }
        url = url != null ? url : "https://os.storage-host.example/v1/documents/" + mediaList.get(activeMedia).folder + "/" + mediaList.get(activeMedia).id + "/session";

        return url;
    }

    public void sessionResult(byte[] result) {
        if (result != null && result.length > 0) {
            readSessionResult(result);
        }
    }

    public boolean sessionCheck() {
        return true;
    }

    /**
     * Scans the XML for a document-session element and builds a stream URL with the session id as
     * the access token. If several such elements appear, the last one wins. If none appears, the
     * missing parts join the URL as the text null. It returns null only when no parser is made or
     * parsing throws.
     */
    public String readSessionResult(byte[] result) {

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            if (parser == null) {
                return null;
            }

            // Set the xml source.
            InputStream input = new ByteArrayInputStream(result);
            // InputStreamReader without a charset decodes with the platform default.
            Reader reader = new InputStreamReader(input);
            parser.setInput(reader);

            String session = null, folder = null, doci = null;
            // Loop through the xml content.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("document-session")) {
                        LogHelper.d("in extracs music session with attributes" + parser.getAttributeCount());
                        // Attributes are read with no namespace, and the parser returns null for
                        // any that are missing.
                        session = parser.getAttributeValue(null, "sessionId");
                        folder = parser.getAttributeValue(null, "folderId");
                        doci = parser.getAttributeValue(null, "documentId");

                    }

                }
                //Move to the next element in the xml.
                event = parser.next();
                LogHelper.d("In extractFromXML for event and session " + event);
            }
            String url = "https://os.storage-host.example/v1/documents/" + folder + "/" + doci + "/1?access_token=" + session;
            return url;
        } catch (XmlPullParserException xmlException) {
            xmlException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Asks the music service to play by URL. setPackage limits the intent to this app's package,
     * so only its own service receives it.
     */
    void streamSong() {

        Intent music = new Intent("com.qualerel.android.services.musicplayer.action.URL");
        music.setPackage("com.qualerel.android");
        App.core.startService(music);
    }

    /**
     * Keeps the last /-separated segment of each line as the song name. Example: a line
     * music/album/track.mp3 gives track.mp3.
     */
    public void m3uReader(File file) {
        ArrayList<String> songs = FileHandler.readFile(file);
        ArrayList<String> songNames = new ArrayList();
        LogHelper.d("reading m3u " + songs.size());
        for (int count = 0; count < songs.size(); count++) {
            String[] filePath = songs.get(count).split("/");
            songNames.add(filePath[filePath.length - 1]);
            LogHelper.d("song names had added " + songNames.get(songNames.size() - 1));
        }
    }

    /**
     * Returns null for an index at or past the end. A negative index throws.
     */
    public CloudFile getItem(int i) {
        if (mediaList.size() > i) {
            return mediaList.get(i);
        }
        return null;
    }

    public int count() {
        return mediaList.size();
    }

    /**
     * Raising totalResults with the list keeps the gap between the total and the loaded count the
     * same, so adding an item neither triggers nor blocks a page request.
     */
    public void addItem(CloudFile item) {
        LogHelper.d("Song information " + item.artist + " " + item.name + " " + item.href + " " + item.cloudPath);
        mediaList.add(item);
        totalResults = totalResults + 1;
    }

    /**
     * Throws if i is out of range. Removing an earlier item moves the index of the playing item
     * back with it.
     */
    public void removeItem(int i) {
        mediaList.remove(i);
        totalResults = totalResults - 1;
        // Example: while index 5 plays, removing index 2 leaves the same item at index 4. Removing
        // the playing item itself leaves activeMedia on the item that followed it.
        if (i < activeMedia) {
            activeMedia = activeMedia - 1;
        }
        if(playAdapter != null){
            playAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Ignores an index past the end. A negative index is stored, and downloadFile then returns
     * false and does nothing.
     */
    public void playSelected(int i) {
        if (i < mediaList.size()) {
            activeMedia = i;
            downloadFile(2);
            playingFile();
        }
    }

    /**
     * Assigns a new list rather than emptying the old one, so a list passed in through setMedia
     * keeps its items.
     */
    public void clear() {
        mediaList = new ArrayList();
        totalResults = 0;
        activeMedia = 0;
        nonMediaCount = 0;
        if (playAdapter != null) {
            playAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts non-media items too, the same sum that nextFile compares with totalResults.
     */
    public int getFolderItemCount() {
        return mediaList.size() + nonMediaCount;
    }

    /**
     * Returns 0 when no video view is bound.
     */
    public int getVideoPosition() {
        if (videoView != null) {
            LogHelper.d("videoPlayer position " + videoView.getCurrentPosition() + " " + videoView.getDuration());
        }
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    public void setVideoPosition(int position) {
        if (videoView != null) {
            videoView.seekTo(position);
        }

    }

    /**
     * Saves 0 when no video is bound, so a later restore seeks to the start.
     */
    public void storeVideoPositon() {
        lastPlayTime = videoView != null ? videoView.getCurrentPosition() : 0;
    }

    public void setVideoPosition() {
        if (videoView != null) {
            videoView.seekTo(lastPlayTime);
        }
    }

    /**
     * Binds the view and then fetches the session on a BaxideAsyncTask. The reply comes back in
     * fetchResult, which starts the video.
     */
    public void getSessionAndPlayAsync(CloudFile video, VideoView videoView) {
        String url = "https://os.storage-host.example/v1/documents/" + video.folder + "/" + video.id + "/session";
        this.videoView = videoView;
        BaxideAsyncTask session = new BaxideAsyncTask();
        session.setBaxideCaller(this);
        session.execute("getSession", url);
        LogHelper.d("VideoPlayer in media calling " + url);
    }


    /**
     * A null, empty or unreadable result leaves the video unstarted without reporting an error.
     */
    void startVideo(byte[] result) {
        if (result != null && result.length > 0) {
            String url = readSessionResult(result);
            if (url == null) {
                return;
            }
            // The url carries the access token, so it is not logged.
            LogHelper.d("got vide url");
            Uri videoUri = Uri.parse(url);

            videoView.setVideoURI(videoUri);
            videoView.start();
        }
    }

    /**
     * Every successful reply is handled as the video session, and the name is not checked.
     */
    @Override
    public void fetchResult(String name, byte[] result) {
        LogHelper.d("VideoPlayer in media fetched result");
        startVideo(result);
    }

    /**
     * Errors are only logged, so the video stays unstarted.
     */
    @Override
    public void fetchError(BaxideException e) {
        LogHelper.d("VideoPlayer in media Error in playing video " + e);
        e.printStackTrace();
    }

    @Override
    public void fetchError(String name, BaxideException e) {
        LogHelper.d("VideoPlayer in media Error in playing video " + e);
        e.printStackTrace();
    }

}
