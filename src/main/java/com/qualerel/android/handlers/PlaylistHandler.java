/*
 * Writes the current media list as an M3U playlist in a "Documents/Music/Playlists" folder on the
 * server, and loads playlists back into the media handler. Writing needs the playlist folder id:
 * when it is unknown, a background thread builds the folder chain through the path handler and
 * then repeats the request. The text is sent as a createDocument request through an async task,
 * whose outcome reaches fetchResult or a fetchError overload. Reading parses the "#EXTCME" and
 * "#EXTINF" lines written here into CloudFiles and starts playback.
 */
package com.qualerel.android.handlers;

import android.text.TextUtils;
import android.util.Log;

import com.qualerel.android.App;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.DisplayInterface;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.Favorite;
import com.qualerel.android.services.CacheService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PlaylistHandler implements BaxideCaller {

    public static final String playQueName = "Play Queue";

    /**
     * Null until makePlaylistFolderIfNull fills it.
     */
    private Long playlistFolderId = null;
    /**
     * Name of the last playlist written.
     */
    private String playlistName_ = null;

    private DisplayInterface display;
    private ViewInterface viewInterface;

    /**
     * Uses the user's "library" setting, or the cache service's library id as text when unset; the
     * value is only logged.
     */
    public void loadLibraryFolder() {
        String libraryId = App.user.getValue("library");
        LogHelper.d("libFolderId set to " + libraryId);
        String libFolderId = libraryId == null ? "" + CacheService.getLibraryId() : libraryId;
        LogHelper.d("libFolderId set to "+libFolderId);

    }

    /**
     * generateFolderPath runs off the calling thread, and createPlaylist is then called directly
     * on that same thread. The field is now non-null, even 0 when the folder could not be found or
     * created, so the retry goes to the three-argument overload.
     */
    void makePlaylistFolderIfNull(final String playlistName) {
        new Thread() {
            public void run() {
                playlistFolderId = App.pathHandler.generateFolderPath("Documents/Music/Playlists");

                new Runnable() {
                    public void run() {
                        createPlaylist(playlistName, viewInterface);
                    }}.run();
            }
        }.start();
        LogHelper.d("playlist folderid set to " + playlistFolderId);
    }

    public void loadNewPlaylist(File file, CloudFile playlist) {
        clearPlayQue();
        loadPlaylistFromDoc(file);

        showMedia(true);

    }

    /**
     * An IOException while reading leaves xml null, so nothing is loaded.
     */
    void loadPlaylistFromDoc(File playlistFile) {
        byte[] xml = null;
        try {
            xml = FileHandler.getBytesFromFile(playlistFile);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if(xml != null) {
            ArrayList<CloudFile> files = App.fileListHandler.extractFilesFromXML(xml, false);
            loadMedia(files);
        }
    }

    void loadMedia(ArrayList<CloudFile> files) {

        LogHelper.d("loaded playlist contains " + files.size());
        App.mediaHandler.setMediaFromPlaylist(files);

    }


    public void setPlayQue() {

    }

    public void addToPlayQue(String name) {

    }

    void clearPlayQue() {

    }
    public String getPlaylistName() {
        return playlistName_;
    }

    /**
     * Stores vif for fetchResult, then writes at once when the folder id is known, or defers to
     * makePlaylistFolderIfNull, which returns before the write happens.
     */
    public void createPlaylist(String name, ViewInterface vif) {
        viewInterface=vif;
        if(playlistFolderId != null) {
            createPlaylist(name, false, playlistFolderId);
        } else {
            makePlaylistFolderIfNull(name);
        }
    }

    /**
     * Each entry is written as "#EXTCME: <path or href>" and "#EXTINF:,artist - name" lines,
     * followed by the relative path. Without links, a favorite's share URL and the relative path
     * are added again. The body is HTML-escaped into an Atom createDocument request that
     * overwrites "<name>.m3u" in the folder.
     */
    void createPlaylist(String playlistName,boolean useLinks, Long playlistFolderId) {
        playlistName_ = playlistName;
        LogHelper.d("PlaylistHandler will createPlaylist " + playlistFolderId + " " + App.mediaHandler.count());
        String playlist = "\n#EXTM3U";
        for(int i = 0; i < App.mediaHandler.count(); i++) {
            CloudFile cloudFile = App.mediaHandler.mediaList.get(i);
            LogHelper.d("adding file "+cloudFile.href+" "+cloudFile.path);
            String s = playlist;
            s += "\n#EXTCME: ";
            if(cloudFile.path == null) {
                s += cloudFile.href;
            } else {
                s += cloudFile.path;
            }
            s += "\n#EXTINF:";
            s += ","+cloudFile.artist+" - "+cloudFile.name;

            // getRelativePath ignores the folder's last segment, so "playName" never shows up and
            // paths are relative to the Playlists folder whatever the playlist's name.
            playlist = s + "\n" + getRelativePath(cloudFile, "xios://Documents/Music/Playlists/playName");
            if(!useLinks) {
                String hrefSplit[] = cloudFile.href.split("/");
                // Needs more than 8 segments with "users" at index 4, "favorites" at 6 and
                // "webshare" at 8; segment 7 must be a number or parseLong throws
                // NumberFormatException.
                if(hrefSplit.length > 8 && hrefSplit[4].equals("users") && hrefSplit[6].equals("favorites") && hrefSplit[8].equals("webshare")) {

                    long favoriteId = Long.parseLong(hrefSplit[7]);
                    Favorite favorite = App.favoriteHandler.getFavoriteById(favoriteId);

                    // Only a favorite known to the favorite handler adds its share line.
                    if(favorite != null){
                        playlist += "\nhttps://my.cloudme.com/"+favorite.h2+"/";
                    }
                }
                playlist += "\n" + getRelativePath(cloudFile, "xios://Documents/Music/Playlists/playName");


            }

        }

        String xml = "<createDocument xmlns:atom='http://www.w3.org/2005/Atom' xmlns:dc='http://qualerel.com/directory.xsd'>";
        xml += "\n<folder id='"+playlistFolderId+"'/>";
        xml += "\n<overwrite>true</overwrite>";
        xml += "\n<atom:entry>";
        xml += "\n<atom:title>"+TextUtils.htmlEncode(String.valueOf(playlistName))+".m3u"+"</atom:title>";
        xml += "\n<atom:content type='application/playlist+xml'>";
        xml += TextUtils.htmlEncode(playlist);
        xml += "\n</atom:content>";
        xml += "\n</atom:entry>";
        xml += "\n</createDocument>";
        LogHelper.d("PlaylistHandler create playlist with " + xml.length() + xml);
        Log.i("cloudme", "PlaylistHandler create playlist with " + xml.length() + xml);
        // The request runs asynchronously; its outcome arrives at this object's fetchResult or
        // fetchError.
        BaxideAsyncTask bat = new BaxideAsyncTask();
        bat.setBaxideCaller(this);
        bat.execute("callServerNull", "createDocument", xml);
    }

    /**
     * Compares both paths segment by segment, case-insensitively, while their prefixes match. Loop
     * exit lands one past the first mismatch, and stepping back one resumes from the mismatching
     * segment. Each playlist folder segment from there on adds "../", and the file's segments from
     * there on are appended, joined by "/".
     */
    String getRelativePath(CloudFile cloudFile, String playlistFolder) {
        String relativePath = "";
        String[] playlistSplit = playlistFolder.split("/");
        String[] cloudSplit = cloudFile.cloudPath.split("/");
        LogHelper.d("creating song relative path starts " + cloudFile.cloudPath + " = " +playlistFolder);

        int i = 0;
        String chkPlaylistPath = "";
        String chkFilePath = "";
        while(i < playlistSplit.length && i < cloudSplit.length && chkPlaylistPath.equalsIgnoreCase(chkFilePath)) {
            chkPlaylistPath += "/" + playlistSplit[i];
            chkFilePath += "/" + cloudSplit[i];
            LogHelper.d("creating song relative path w/ " + chkPlaylistPath + " = " +chkFilePath + " " + i);
            i++;
        }
        if(i > 0) {
            i = i-1;
        }
        for(int n = i; n < playlistSplit.length - 1; n++) {
            relativePath += "../";
        }
        for(;i < cloudSplit.length; i++ ){
            relativePath += cloudSplit[i] + (i < cloudSplit.length - 1 ? "/" : "");
        }
        LogHelper.d("playlisthandler getRelativePath " + cloudFile.cloudPath + " " + playlistFolder + " " + relativePath);
        LogHelper.d("creating song relative path result " + relativePath);
        return relativePath;
    }

    /**
     * The first untagged line after a tag adds the pending song, with that line as its
     * relativePath. Lines after that, such as the share link and repeated path written when links
     * are off, are skipped because found is false again.
     */
    public void m3uReader(File m3uFile, CloudFile cloudFile) {
        ArrayList<String> m3uList = FileHandler.readFile(m3uFile);
        boolean found = false;
        ArrayList<CloudFile> playlist = new ArrayList<CloudFile>();
        CloudFile song = null;
        LogHelper.d("reading m3u " + m3uList.size());
        for(int i = 0; i < m3uList.size(); i++) {
            LogHelper.d("lines to get song names from "+m3uList.get(i));
            if(m3uList.get(i).startsWith("#EXTCME")) {
                song = new CloudFile();
                song.href = m3uList.get(i).replaceAll("#EXTCME: ", "").replace(" ", "");
                // This assignment replaces the previous one, so only the "#EXTCME:" prefix and the
                // space around the reference are removed, and spaces inside a path are kept.
                song.href = m3uList.get(i).replaceAll("#EXTCME:", "").trim();
                found = true;
            } else if(m3uList.get(i).startsWith("#EXTINF")) {
                if(song == null) {
                    song = new CloudFile();
                }
                String songname = m3uList.get(i).replaceAll("#EXTINF:", "");
                String[] splitSong = songname.split(",");
                // An empty duration, as written by createPlaylist ("#EXTINF:,"), leaves size
                // unset; any other value must parse as a long.
                if(splitSong[0].length() > 0) {
                    song.size = Long.valueOf(splitSong[0]);
                }
                // Needs a comma after the duration, or splitSong[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] artistSplit = splitSong[1].split(" - ");
                if(artistSplit.length > 1) {
                    song.artist = artistSplit[0];
                    song.name = artistSplit[1];
                } else {
                    song.name = splitSong[1];
                    song = null;
                }
                found = true;
            } else if(found) {
                // entries without an artist were discarded above
                if(song != null) {
                    LogHelper.d("song adding  "+song.name+" "+song.artist+" "+song.href);
                    playlist.add(song);
                    song.other.put("relativePath",m3uList.get(i));
                }
                found = false;
            }
        }
        LogHelper.d("songs loading into media. " + playlist.size());
        // Replaces the media list with the parsed songs and starts with the first.
        App.mediaHandler.setMediaList(playlist, null);
        App.mediaHandler.playSelected(0);

    }

    public void setDisply(DisplayInterface disp) {
        display = disp;
    }

    /**
     * Requires setDisply to have been called, as display is dereferenced.
     */
    void showMedia(boolean onTop) {
        display.showMedia(true);
    }

    /**
     * Completion of the createDocument request: removes the flipper's current view, which needs
     * viewInterface from createPlaylist(String, ViewInterface).
     */
    public void fetchResult(String folderName, byte[] xml) {
        LogHelper.d("PlaylistHandler baxideasync result " + folderName);
        if(xml != null) {
            LogHelper.d("PlaylistHandler baxideasync result " + new String(xml));
        }
        viewInterface.getFlipper().removeView(viewInterface.getFlipper().getCurrentView());
    }


    /**
     * Failures only log, leaving the current view in place.
     */
    public void fetchError(BaxideException be) {
        LogHelper.d("PlaylistHandler baxideasync failed " + be);

    }

    public void fetchError(String name, BaxideException be) {
        LogHelper.d("PlaylistHandler baxideasync result " + name + be);
    }
}
