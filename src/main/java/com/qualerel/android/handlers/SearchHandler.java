/*
 * Runs a text search across a folder and the folders the server reports under it, and hands the
 * results to a SearchViewController one page at a time. search resets the paging state and posts a
 * getFolderXML request. Its reply returns through fetchResult and is parsed into a folder list on
 * a LocalAsyncTask. asyncResult passes that list to getFiles, which posts a queryFolder request
 * whose reply is parsed into a FileListHandler and displayed. pageSearch repeats the file query
 * from the current offset, and any server error ends in a short toast.
 */
package com.qualerel.android.handlers;

import android.text.TextUtils;
import android.widget.Toast;

import com.qualerel.android.App;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.asynctask.LocalAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.AsyncInterface;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.Folder;
import com.qualerel.android.viewcontroller.SearchViewController;

import java.util.ArrayList;

public class SearchHandler implements BaxideCaller, AsyncInterface {

	public static String LISTNAV_SEARCH = "search";
	/**
	 * Each request name goes into BaxideAsyncTask and comes back as the what argument of
	 * fetchResult and fetchError, so these constants route every reply to its next step.
	 */
	private static final String GET_FOLDER = "getFolderXML";
	private static final String QUERRY_FOLDER = "queryFolder";
	/** Search related variables. */
	private int totalResults = 0;
	private String query = "";
	private int page = 0;
	private final String order = "title";
	private boolean searching = false;
	/**
	 * Running count of results shown so far; it is the offset of the next queryFolder request and
	 * is compared with totalResults in pageSearch.
	 */
	private int loadedFiles = 0;
	private SearchViewController svc;
	private Long folderId;
	/**
	 * Folder list from the first round trip, kept so pageSearch can repeat the file query without
	 * fetching folders again.
	 */
	private ArrayList<Folder> searchFolders;
	

	public SearchHandler() {
		
	}

	/**
	 * Must run before pageSearch, because it creates the view controller that getFilesExtracted
	 * writes to and fills searchFolders through the callbacks.
	 */
	public void search(Long folderId, String query, ListNavigation listNav,
			ViewInterface view) {

		this.query = query;
		page = 0;
		loadedFiles = 0;
		searching = true;
		this.folderId = folderId;
		svc = new SearchViewController(view, listNav);
		getFolderIds(folderId);
	}

	void getFolderIds(Long folderId) {
		LogHelper.d("search gets folder " + folderId);
		StringBuilder postData = new StringBuilder(50);
		postData.append("<folder id=\"").append(App.homeFolderId).append("\"/>");
		BaxideAsyncTask b = new BaxideAsyncTask();
		b.setBaxideCaller(this);
		b.execute("callServer", GET_FOLDER, postData.toString());
	}

	void folderIdsResult(byte[] result) {
		
		LogHelper.d("search folder call results "+result);
		
		if (result!=null)
			LogHelper.d("search folder call result data "+new String(result));
		
		LocalAsyncTask l = new LocalAsyncTask();
		l.setAsyncCaller(this);
		// Parsing happens in a LocalAsyncTask; the list comes back to asyncResult under
		// extractFolders, which then calls getFiles.
		l.execute("extractFolders", result, "false", folderId);

	}

	void getFiles(ArrayList<Folder> arrayList) {
		Baxide.getInstanceWithCredentials();
		StringBuilder postData = new StringBuilder();
		LogHelper.d("search getFiles" + arrayList.size() + " offset is " + loadedFiles + " " + arrayList);
		// The searched folder goes first and each extracted folder follows, so one request covers
		// them all.
		postData.append("<folder id=\"").append(this.folderId).append("\"/>");
		searchFolders = arrayList;
		for (int i = 0; arrayList.size() > i; i++) {
			postData.append("<folder id=\"").append(arrayList.get(i).folderId).append("\"/>");
		}
		// The query text is escaped so that it cannot alter the XML request.
		postData.append("<query>").append(this.query != null ? TextUtils.htmlEncode(this.query) : this.query).append("*").append("</query>").append("<count>").append(20).append("</count>")
				.append("<order>").append(order).append("</order>").append("<locale>en_US</locale>").append("<offset>").append(loadedFiles).append("</offset>");
		// The body asks for 20 results from offset loadedFiles with a trailing * on the query;
		// with 45 matches the pages request offsets 0, 20 and 40.
		BaxideAsyncTask b2 = new BaxideAsyncTask();
		b2.setBaxideCaller(this);
		b2.execute("callServer", QUERRY_FOLDER, postData.toString());

	}

	void getFilesResult(byte[] result) {
		LocalAsyncTask l = new LocalAsyncTask();
		l.setAsyncCaller(this);
		l.execute("extractFiles", result);
	}

	void getFilesExtracted(FileListHandler flh) {
		svc.displaySeachResults(flh);
		// Advancing by the number actually returned rather than by 20 keeps the offset correct
		// when the server sends a short page.
		loadedFiles += flh.fileList.size();
		totalResults = flh.totalResults;
	}

	/**
	 * Loads the next page of results if not all results have been loaded yet.
	 */
	public void pageSearch() {

		LogHelper.d("page search called loaded = " + loadedFiles + " < total = " + totalResults);
		// With 45 in total and 40 loaded another page is requested; once 45 are loaded the call
		// does nothing.
		if (loadedFiles < totalResults) {
			getFiles(searchFolders);
		}
	}

	@Override
	public void fetchResult(String what, byte[] response) {
		if (what.equals(GET_FOLDER)) {
			folderIdsResult(response);
		} else if (what.equals(QUERRY_FOLDER)) {
			getFilesResult(response);
		}
	}

	@Override
	public void fetchError(BaxideException e) {
		LogHelper.d("unkonwn search error"+e);
		e.printStackTrace();
		postSearchError();
	}

	@Override
	public void fetchError(String what, BaxideException e) {
		if (what.equals(GET_FOLDER)) {
			LogHelper.d("Search failed to get folder"+e);
			e.printStackTrace();
		} else if (what.equals(QUERRY_FOLDER)) {
			LogHelper.d("Search failed to get Files"+e);
			e.printStackTrace();
		}
		postSearchError();
	}

	void postSearchError() {

		Toast.makeText(App.core, "Search Failed", Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void asyncResult(String what, Object result) {
		if (what.equals("extractFolders")) {
			getFiles((ArrayList<Folder>) result);
		} else if (what.equals("extractFiles")) {
			getFilesExtracted((FileListHandler) result);
		}
	}
	
}
