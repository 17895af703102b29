/*
 * Signs a user in against the server, turns the login reply into cached ids and user fields, and
 * offers a background re-login that only refreshes the last-login time. login calls the server
 * through the shared Baxide instance and reports success to the FlowController. It then parses the
 * reply with extractData on a new thread. extractData walks the XML with a pull parser, hands the
 * drives element to DriveDocument, writes the home, user and library ids through CacheService and
 * fills a fresh App.user. When it finishes, it tells the FlowController that the drives are
 * extracted.
 */
package com.qualerel.android.handlers;

import com.qualerel.android.App;
import com.qualerel.android.FlowController;
import com.qualerel.android.document.DriveDocument;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.DocumentHelper;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.objects.User;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginHandler {

	/**
	 * The raw login reply. It is set only by the constructor and read only by extractData.
	 */
	private byte[] doc = null;
	private final DriveHandler drives;
	/**
	 * Codes for the elements whose text extractData handles specially. Each is final with a
	 * constant initializer, which makes it a compile-time constant that the switch can use as a
	 * case label.
	 */
	private final int EL_USERID = 11;
	private final int EL_HOME = 12;
	private final int EL_CONTACTS = 13;
	private final int EL_LIBRARY = 14;
	private final int EL_EULA = 15;
	/**
	 * Maps element names to those codes, and names not found here go on to the User column check.
	 * eula is mapped but has no case in the switch, so its text is ignored; its value comes from
	 * the length attribute instead.
	 */
	private final HashMap<String, Integer> driveEl = new HashMap<String, Integer>();

	/**
	 * Only the parsing thread started by login creates instances, one for each successful login.
	 */
	private LoginHandler(final byte[] doc, final DriveHandler drives) {
		this.doc = doc;
		this.drives = drives;
		driveEl.put("home", EL_HOME);
		driveEl.put("userid", EL_USERID);
		driveEl.put("contacts", EL_CONTACTS);
		driveEl.put("library", EL_LIBRARY);
		driveEl.put("eula", EL_EULA);
	}

	/**
	 * Returns 1 when the server returned a non-null reply. It returns 2 when the exception message
	 * reports a wrong username or password, and 0 for a null reply or any other BaxideException.
	 */
	public static int login(String tempUser, String tempPass) {
		LogHelper.d("login uername " + tempUser);
		// the username is lowercased and both credentials are trimmed
		final String username = tempUser.toLowerCase().trim();
		final String password = tempPass.trim();
		byte[] doc = null;
		if (username != null && password != null) {
			Baxide baxide = Baxide.getInstance();
			baxide.initialize(username, password);

			boolean isloggedIn = false;

			try {
				doc = baxide
						.callServer("login",
								"<client>Mobile App Android</client>");
				if (doc!=null){
					isloggedIn = true;
				}
			} catch (BaxideException e) {
				// Only this message text is told apart. Other failures are logged and leave
				// isloggedIn false, which leads to the return of 0.
				if (e.getMessage().contains(
						"Unauthorized: Wrong username or password")) {
					return 2;
				} else {
					LogHelper.d("baxide Error " + e.getMessage());
					e.printStackTrace();
				}

			}

			LogHelper.d("login success " + isloggedIn);

			if (isloggedIn) {
				App.lastLogin = System.currentTimeMillis();
				final FlowController fc = FlowController.getFlowController();
				// A final copy of doc, because the anonymous thread can only capture a final or
				// effectively final local, and doc is reassigned above.
				final byte[] loginDoc = doc;
				// The parsed rows are cached under this user, so the credentials are set first.
				App.cacheMng.setCredentials(username, password);
				App.lastLogin = System.currentTimeMillis();

				fc.loginSuccess(username, password);

				// Parsing runs on its own thread, so the caller's loginSuccess may run before
				// drives and user data are filled in.
				new Thread() {
					@Override
					public void run() {
						LoginHandler loginHandler = new LoginHandler(loginDoc,
								App.drives);
						loginHandler.extractData();
					}
				}.start();

				return 1;

			}
		}
		return 0;
	}

	/**
	 * Fire-and-forget re-login with the instance from getInstanceWithCredentials. Success only
	 * updates App.lastLogin, and no caller hears about a failure, which is only logged.
	 */
	public static void loginThrowAway() {
		new Thread() {
			@Override
			public void run() {
				Baxide baxide = Baxide.getInstanceWithCredentials();
				try {
					byte[] doc = baxide.callServer("login",
							"<client>Mobile App Android</client>");
					if (doc != null) {
						App.lastLogin = System.currentTimeMillis();
					}
					LogHelper.d("logged use ");
				} catch (BaxideException e) {
					if (e.getMessage().contains(
							"Unauthorized: Wrong username or password")) {
						// login failed
						LogHelper
								.d("throwaway login password Error " + e.getMessage());
					}
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * App.user is replaced before parsing, so no field from an earlier login survives. Ids found
	 * in the reply are written to the cache as they are reached.
	 */
	void extractData() {
		LogHelper.d("LoginHandler::extractData", "Extracting data: "
				+ DocumentHelper.getSerializedDocument(doc));
		XmlPullParser parser = null;
		final FlowController flowController = FlowController.getFlowController();
		try {

			XmlPullParserFactory factory = null;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			App.user = new User();
			parser.setInput(new InputStreamReader(new ByteArrayInputStream(doc)));
			// tag holds the name of the latest start tag and is cleared at every end tag. Text
			// therefore counts toward an element only when it comes before any nested end tag.
			// Text after a closing child, such as whitespace, is skipped.
			String tag = null;
			for ( int event = parser.getEventType(); event !=
			 XmlPullParser.END_DOCUMENT; event = parser.next()){
				 
			
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					LogHelper.d("tagnames for login "+tag);
					if (tag.equals("drives")) {
						DriveDocument dd = new DriveDocument(drives);
						// DriveDocument consumes the drives element and returns the parser to keep
						// using, so the loop resumes from wherever that call left it.
						parser = dd.extractData(parser);
					} else if (tag.equals("eula")) {
						// Reads the length attribute of the eula element; the literal text
						// "null" is stored as 0.
						final String strid = parser.getAttributeValue(null, "length");
						Long id;
						// Example: length="2048" stores "2048" for eula.
						if (strid.equals("null")){
							id=Long.parseLong("0");
						}else{
							id = Long.parseLong(strid);
						}
						LogHelper.d("got EULA " + strid);
						App.user.setValue("eula", "" + id);
					}
				} else if (event == XmlPullParser.END_TAG) {
					tag = null;
				} else if (event == XmlPullParser.TEXT) {
					LogHelper.d("tagnames for this section login "+tag);
					if (driveEl.containsKey(tag)) {
						Long id;
						switch (driveEl.get(tag)) {
						case EL_HOME:
							// The text must parse as a long, for example "12345".
							id = Long.parseLong(parser.getText());
							LogHelper.d("should be setting home folder to " + id);
							CacheService.cacheRandomData(CacheService.RDC_HOME_FOLDER_XML_ID,
									id, 0, 0, System.currentTimeMillis(), "type = ?", new String[] { Integer
											.toString(CacheService.RDC_HOME_FOLDER_XML_ID) });
							// This signal is sent only after the home folder id has been cached.
							flowController.setFolderXMLIdAvailable();
							break;
						case EL_USERID:
							id = Long.parseLong(parser.getText());
							LogHelper.d("Should be setting user id in db " + id);
							CacheService.cacheRandomData(CacheService.RDC_USER_ID, id, 0, 0,
									System.currentTimeMillis(), "type = ?", new String[] { Integer
											.toString(CacheService.RDC_USER_ID) });
							break;
						// Contacts text is recognised but not stored.
						case EL_CONTACTS:
							break;
						case EL_LIBRARY:
							id = Long.parseLong(parser.getText());
							LogHelper.d("Should be setting user id in db " + id);
							CacheService.cacheRandomData(CacheService.RDC_LIBRARY_ID,
									id, 0, 0, System.currentTimeMillis(), "type = ?", new String[] { Integer
											.toString(CacheService.RDC_LIBRARY_ID) });
							App.user.setValue("library", "" + id);
							break;
						}
					} else if (tag != null
							&& Arrays.binarySearch(User.userColumns, tag) > -1) {
						App.user.setValue(tag, parser.getText());
						LogHelper.d("getting login information " + tag
								+ " " + parser.getText());
					}
				}
			}
			// Reached only when parsing ends without an XmlPullParserException or IOException. If
			// one of those is thrown, the drives-extracted signal is not sent.
			flowController.setDrivesExtracted();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
