/*
 * Turns a list item and a share menu id into an Intent that shares the item's public link by
 * Facebook, Twitter, Google+, email or SMS. shareItem picks the builder; every builder gets the
 * link from sharePath, which works out the URL from the item type and its href or path, then
 * escapes it for its target. shareFacebook first asks retrievePassword, which looks up the owning
 * webshare or favorite through App.webshareHandler or App.favoriteHandler using an id parsed out
 * of the path. Web targets go through openWebPageIntent.
 */
package com.qualerel.android.handlers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;

public class SharePathHandler
{
	public Intent shareItem(ListItem item, int actionMenuId)
	{
		LogHelper.d("Entered shareItem with " + item + " " + actionMenuId + " "
				+ R.id.subshare_email);
		Intent intent = null;

		switch (actionMenuId) {
		case R.id.share_facebook: /* FALLTHROUGH */
		case R.id.subshare_facebook: /* FALLTHROUGH */
		case R.id.reshare_facebook: /* FALLTHROUGH */
		case R.id.favshare_facebook:
			intent = shareFacebook(item);
			break;
		case R.id.share_twitter: /* FALLTHROUGH */
		case R.id.subshare_twitter: /* FALLTHROUGH */
		case R.id.reshare_twitter: /* FALLTHROUGH */
		case R.id.favshare_twitter:
			intent = shareTwitter(item);
			break;
		case R.id.share_googleplus: /* FALLTHROUGH */
		case R.id.subshare_googleplus: /* FALLTHROUGH */
		case R.id.reshare_googleplus: /* FALLTHROUGH */
		case R.id.favshare_googleplus:
			intent = shareGoogleplus(item);
			break;
		case R.id.share_email:  /* FALLTHROUGH */
		case R.id.subshare_email: /* FALLTHROUGH */
		case R.id.reshare_email:
		case R.id.favshare_email:
			LogHelper.d("Entered shareEmail");
			intent = shareEmail(item);
			break;
		case R.id.share_sms: /* FALLTHROUGH */
		case R.id.subshare_sms: /* FALLTHROUGH */
		case R.id.reshare_sms: /* FALLTHROUGH */
		case R.id.favshare_sms:
			intent = shareSMS(item);
			break;
		}

		// Stays null when the menu id matches none of the cases, so callers must handle a null
		// Intent.
		return intent;
	}

	/**
	 * Builds the public URL of the shared file, folder or webshare.
	 */
	String sharePath(ListItem item)
	{
		String url = "";
		// Type 2 items are cast to CloudFile and are read from href or path, type 1 from path
		// only, and all others build the link from h1.
		if (item.type == 2) {
			LogHelper.d("Share email info 1: " + item.h1 + " " + item.h2 + " "
					+ item.h3 + " " + item.h4 + " " + item.path + " " + item.id);
			CloudFile file = (CloudFile)item;
			LogHelper.d("share email file " + file.href);

			// For a favorite the href is expected to hold users at index 4, favorites at index 6,
			// the favorite id at index 7 and webshare at index 8; everything after index 8 becomes
			// the internal path.
			String[] segments = file.href.split("/");
			for (int i = 0; i < segments.length; i++) {
				LogHelper.d("Share email path tokens: " + i + " " + segments[i]);
			}

			// In case of an favorite file
			if (segments.length > 8 && segments[4].equals("users")
					&& segments[6].equals("favorites") && segments[8].equals("webshare")) {
				ListItem webShare = App.favoriteHandler.getFavoriteAsListItem(Long
						.parseLong(segments[7]));
				String internalPath = "";

				// Each segment gets a trailing slash, so a/b yields a/b/; these segments are not
				// URI encoded, so spaces are left for the replacement at the end.
				for (int i = 9; i < segments.length; i++) {
					internalPath += segments[i] + "/";
				}
				url = "http://my.service.example/" + webShare.h2 + "/" + webShare.h1
						+ "/" + internalPath;
			} else {

				// A local path wins over the href when present, and its first two segments are
				// dropped before the rest is encoded.
				if (file.path != null)
					segments = file.path.split("/");

				String internalPath = "";

				for (int i = 2; i < segments.length; i++)
					internalPath += Uri.encode(segments[i]) + "/";

				url = "http://my.service.example/" + App.userName + "/" + internalPath;
				LogHelper.d("file path: " + item.path + " new " + url);
			}
			// If a folder is sent "path" must be created from a folder.
		} else if (item.type == 1) {

			LogHelper.d("Share email info 2: " + item.h1 + " " + item.h2 + " "
					+ item.h3 + " " + item.h4 + " " + item.path + " " + item.id);
			// An empty array keeps the loop below from running when there is no path, giving just
			// the user's base URL.
			String[] segments = item.path != null ? item.path.split("/") : new String[0];

			// Folder paths of favorites carry the favorite id at index 8, and the internal path
			// starts at index 10.
			if (item.path != null && item.path.startsWith(",,/")) {
				ListItem webShare = App.favoriteHandler.getFavoriteAsListItem(Long
						.parseLong(segments[8]));
				String internalPath = "";

				for (int i = 10; i < segments.length; i++) {
					internalPath += segments[i] + "/";
				}
				url = "http://my.service.example/" + webShare.h2 + "/" + webShare.h1
						+ "/" + internalPath;
				LogHelper.d("Folder info for favorite" + url + " " + item.path);
			} else {

				String internalPath = "";

				for (int i = 2; i < segments.length; i++) {
					internalPath += Uri.encode(segments[i]) + "/";
				}
				url = "http://my.service.example/" + App.userName + "/" + internalPath;

			}
			
			LogHelper.d("Share email URL: " + url);
		} else {

			LogHelper.d("Share email info 3: " + item.h1 + " " + item.h2 + " "
					+ item.h3 + " " + item.h4 + " " + item.path + " " + item.id);

			String user = App.userName;

			// A path of exactly ,,/ means the item belongs to another user, whose name is taken
			// from h2.
			if (item.path != null && item.path.equals(",,/"))
				user = item.h2;

			url = "http://my.service.example/" + user + "/" + Uri.encode(item.h1);
			LogHelper.d("last encoded url " + url + " " + item.h1);

		}
		LogHelper.d("Share URL generated: " + url);
		LogHelper.d("encoded url " + url.replaceAll("\\+", "%20"));
		// Catches spaces left by the unencoded favorite segments; Uri.encode output already uses
		// %20, so it is not touched.
		url = url.replaceAll(" ", "%20");
		return url;
	}

	Intent shareEmail(ListItem item)
	{
		String url = sharePath(item);
		// Each %20 becomes %2520, so a b in a file name reaches the mail body as a%2520b.
		url = url.replaceAll("%20", "%2520");
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);

		String firstName = App.user.getValue("firstname");
		String lastName = App.user.getValue("lastname");

		String userName = null;
		// In case there is a problem showing the user name
		if (firstName == null)
			userName = App.userName;
		else
			userName = firstName + (lastName == null ? "" : " " + lastName);

		String subject = userName + " has shared a link with you.";
		String text = userName + " has shared the following link with you.\n\n"
				+ url + " \n\n" + "(Shared by ExampleShare)";
		// Subject and body are concatenated into the mailto URI without further encoding.
		emailIntent.setData(Uri.parse("mailto:?subject=" + subject + "&body="
				+ text));
		return emailIntent;
	}

	Intent shareSMS(ListItem item)
	{
		String url = sharePath(item);
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);

		String firstName = App.user.getValue("firstname");
		String lastName = App.user.getValue("lastname");

		String userName = null;
		// In case there is a problem showing the user name
		if (firstName == null)
			userName = App.userName;
		else
			userName = firstName + (lastName == null ? "" : " " + lastName);

		// Sender shown as first and last name, or the login name when no first name is stored, the
		// same rule as in shareEmail.
		String text = userName + " has shared the following link with you.\n\n"
				+ url + " \n\n" + "(Shared by ExampleShare)";

		Uri smsUri = Uri.parse("sms:");
		// SMS has no recipient; the whole message travels in the sms_body extra with a bare sms:
		// URI.
		smsIntent.putExtra("sms_body", text);
		smsIntent.setData(smsUri);
		return smsIntent;
	}

	Intent shareFacebook(ListItem item)
	{
		LogHelper.d("facebookshare " + item.h1 + " " + item.h2
				+ " h3 " + item.h3 + " h4 " + item.h4 + " type " + item.type);

		String password = retrievePassword(item);
		Intent intent = null;

		// Null and empty passwords both count as an open share that can be posted.
		if (password == null || password.equals("")) {
			// Colon and slash are kept unescaped so the scheme and path stay readable, while the
			// rest of the link is percent encoded for the u parameter.
			String url = "http://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(sharePath(item), ":/");

			// sharePath always ends a file or folder link with a slash; it is trimmed here for
			// Facebook only.
			if (url.endsWith("/"))
				url = url.substring(0, url.length() - 1);

			intent = openWebPageIntent(url);

		} else {
			// Password protected shares cannot be shared on Facebook.
			intent = new Intent();
			// The custom action carries no target, so callers can tell a refused share from a
			// usable one by checking this action.
			intent.setAction("facebookFail");

		}
		return intent;
	}

	Intent shareTwitter(ListItem item)
	{
		String url = sharePath(item);

		String text = item.h1;

		// Existing %20 and any raw spaces both end up as %2520, so the link survives being
		// embedded in the tweet URL.
		url = url.replaceAll("%20", "%2520");
		url = url.replaceAll(" ", "%2520");
		text = text.replaceAll(" ", "%20");

		url = "https://twitter.com/intent/tweet?via=ExampleShare&url=" + url
				+ "&text=" + text;
		LogHelper.d("url " + url);
		return openWebPageIntent(url);
	}

	Intent shareGoogleplus(ListItem item)
	{
		LogHelper.d("googleplus share");
		String url = sharePath(item);

		url = url.replaceAll("%20", "%2520");
		url = url.replaceAll(" ", "%2520");

		url = "https://plus.google.com/share?url=" + url;
		LogHelper.d("url " + url);
		return openWebPageIntent(url);
	}

	/**
	 * Returns the password of the webshare or favorite the item belongs to,
	 * or null if none is found.
	 */
	String retrievePassword(ListItem item)
	{
		String password = null;
		// Items that are neither files nor folders carry their own password in h4.
		if (item.h4 != null && !item.h4.equals("") && item.type != 2
				&& item.type != 1) {
			password = item.h4;
		}
		if (item.type == 2) {

			CloudFile file = (CloudFile)item;
			LogHelper.d("path " + file.path);
			// Without a local path, only an href matching the favorite webshare pattern yields a
			// password; any other href leaves it null.
			if (file.path == null) {

				String[] segments = file.href.split("/");

				// Right here we handle file when we are in subshare
				if (segments.length > 8 && segments[4].equals("users")
						&& segments[6].equals("favorites") && segments[8].equals("webshare")) {

					ListItem webshareData = App.favoriteHandler
							.getFavoriteAsListItem(Long.parseLong(segments[7]));
					password = webshareData.h4;
				}

			} else {
				// Segment 1 of a file path is parsed as the webshare id, so a non-numeric segment
				// throws NumberFormatException.
				String[] segments = file.path.split("/");

				ListItem webshareData = App.webshareHandler
						.getWebshareAsListItem(Long.parseLong(segments[1]));
				password = webshareData.h4;
			}
			LogHelper.d("password for file item " + password);

		}
		if (item.type == 1 && item.path != null) {
			String[] segments = item.path.split("/");

			// Folder paths starting with ,,/ come from favorites and those starting with ../ from
			// webshares; other folder paths leave the password null.
			if (item.path != null && item.path.startsWith(",,/")) {

				ListItem webshareData = App.favoriteHandler
						.getFavoriteAsListItem(Long.parseLong(segments[8]));
				password = webshareData.h4;
			} else if (item.path.startsWith("../")) {
				ListItem webshareData = App.webshareHandler
						.getWebshareAsListItem(Long.parseLong(segments[1]));
				password = webshareData.h4;
			}
		}
		return password;
	}

	Intent openWebPageIntent(String url)
	{
		LogHelper.d("opening web page " + url);
		try {
			// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
			// activity.
			Intent openInBrowser = new Intent(Intent.ACTION_VIEW);
			openInBrowser.setData(Uri.parse(url));
			openInBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return openInBrowser;
		} catch (ActivityNotFoundException anfe) {

			LogHelper.d("Exception, openURL, Activity not found");
		} catch (Exception e) {
			LogHelper.d("Exception, openURL, " + e);
		}
		return null;
	}
}
