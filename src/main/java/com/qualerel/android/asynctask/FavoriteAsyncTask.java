/*
 * Loads favorites on a worker thread and stores them on App.favoriteHandler, setting
 * favoriteListLoaded_ once the list is in place. Results reach the rest of the app only through
 * that handler, since the task returns null and its progress and completion hooks do nothing.
 */
package com.qualerel.android.asynctask;

import android.os.AsyncTask;

import com.qualerel.android.App;
import com.qualerel.android.objects.Favorite;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

class FavoriteAsyncTask extends AsyncTask<Object, ArrayList<ListItem>, ArrayList<Favorite>> {


	@Override
	protected ArrayList<Favorite> doInBackground(Object... params) {

		byte[] data = App.favoriteHandler.requestLoadFavorites();
		ArrayList<Favorite> favorites = App.favoriteHandler.handleFavoritesLoaded(data);
		App.favoriteHandler.listing =favorites;
		App.favoriteHandler.favoriteListLoaded_ = true;
		
		return null;

	}

	@Override
	protected void onProgressUpdate(ArrayList<ListItem>... progress) {

		super.onProgressUpdate(progress);

	}

	@Override
	protected void onPostExecute(ArrayList<Favorite> result) {
		


	}

}
