/*
 * Builds an invite page on the shared flipper where typed names are checked one at a time against
 * a user query on the server, shown as red or green buttons, and then posted as an invite for one
 * share. Names go into a first-in, first-out queue, and only the head is ever being checked. Each
 * reply or error removes the head, starts the next check and then adds that name's button. Matched
 * ids and emails collect in two lists that the invite post reads. Pressing invite while checks are
 * queued sets a flag, so the post happens when the queue drains.
 */
package com.qualerel.android.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.services.CacheService;
import com.qualerel.android.validation.Validation;
import com.qualerel.android.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InviteViewController implements BaxideCaller{

    private long shareId;
    /**
     * Call name given to the async task for user lookups; fetchResult and fetchError compare
     * against it to tell a check's reply from the invite post.
     */
    private final String USER_CHECK = "queryUserDB";
    /**
     * Set when invite is pressed while checks are still pending; continueUserNameCheck sends the
     * invite once the queue empties, and sendInvites clears it.
     */
    private boolean sendInvites = false;
    private Activity activity;
    private Context context;
    private ViewInterface viewInterface;
    /**
     * Names waiting to be checked, oldest first. The head is the name whose check is in flight, so
     * it stays in the list until its reply or error arrives and only then is removed.
     */
    private final ArrayList<String> userNameCheckQue = new ArrayList<String>();
    /**
     * Ids and emails gathered from every successful check. A name's own are taken away when its
     * button is tapped; the rest build up over the controller's lifetime.
     */
    private final ArrayList<Long> userIds = new ArrayList<Long>();
    private final ArrayList<String> userEmails = new ArrayList<String>();
    /**
     * Share password; when non-empty the post also carries it together with the owner id.
     */
    private String password;
    /**
     * Owner id put on a password-protected share; null or 0 is replaced from the cache at send
     * time.
     */
    private Long sharingUserId;

    public InviteViewController() {}

	/**
	 * Must run before any other method, since it sets the context, activity and view interface
	 * they all use. Inflates the page without attaching it, wires the field and button, then adds
	 * the page and flips to it.
	 */
	public void showNewInviteView(final ViewInterface vi, final Context context,
			Activity activity, long shareId, String password,
			String shareName, Long sharingUserId) {
		this.context = context;
		viewInterface = vi;
		this.shareId = shareId;
		this.password = password;
		this.activity = activity;
		this.sharingUserId = sharingUserId;
		
		 LogHelper.d("InviteViewController sharingView" + this.sharingUserId);
		LayoutInflater mInflater = vi.getInflater();
		LinearLayout inviteLayout = (LinearLayout) mInflater.inflate(R.layout.invite_share, vi.getFlipper(), false);
		TextView titleText = (TextView)inviteLayout.findViewById(R.id.invite_top_text);
		titleText.setText("Share " + shareName);
		final EditText inviteText = (EditText) inviteLayout.findViewById(R.id.invite_field);
		
		
		final TextView userNameCheck = (TextView) inviteLayout
				.findViewById(R.id.invite_user_check_message);
		userNameCheck.setVisibility(View.GONE);

		inviteText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = inviteText.getText().toString();

				// a separator character ends the current user name
				if (str.length() > 1) {
					char lastChar = str.charAt(str.length() - 1);
					if (lastChar == ' ' || lastChar == ',' || lastChar == ';' || lastChar == '\n'){						
						checkUserName(str.substring(0, str.length() - 1));
						// Clearing the field fires this listener again with empty text, which the
						// length test skips.
						inviteText.setText("");
						// Shows the checking message; handleUsernameCheck hides it again when a
						// reply comes.
						userNameCheck.setVisibility(View.VISIBLE);
					}
				}
			}

		});

		inviteText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				LogHelper.d("InviteViewController checking local usernamecheck "
						+ actionId + " " + event);
				// Only the Done action queues the field. An empty field is not queued but is still
				// cleared, and returning false lets the default Done handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String str = inviteText.getText().toString();
					if(str.length()>0)
						checkUserName(str);
					inviteText.setText("");
					userNameCheck.setVisibility(View.VISIBLE);
				}
				return false;
			}

		});

		Button b = ((Button) inviteLayout.findViewById(R.id.invite_button));
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Queues any unfinished text first so it is part of this invite; if anything is
				// still pending, the send waits for the queue to drain.
				checkUserNameLast();
				if (userNameCheckQue.size() > 0)
					sendInvites = true;
				else
					sendInvites();
			}

		});

		

		vi.getFlipper().addView(inviteLayout);
		vi.getFlipper().showNext();
	}

	/**
	 * Finds the field through the flipper's current view, so it only reads text while the invite
	 * page is on top; otherwise nothing is queued and the keyboard is left alone.
	 */
	void checkUserNameLast() {
		String current = "";
		EditText et = (EditText) viewInterface.getFlipper().getCurrentView()
				.findViewById(R.id.invite_field);
		if (et != null) {
			current = et.getText().toString();
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
		if (current.length() > 0)
			checkUserName(current);

	}

	void checkUserName(String userName) {
		// Starts a check only when the queue goes from empty to one; any later name waits until
		// continueUserNameCheck reaches it. Duplicate names are queued and checked again.
		userNameCheckQue.add(userName);
		if (userNameCheckQue.size() == 1)
			continueUserNameCheck();
	}

	void continueUserNameCheck() {
		// An empty queue ends the chain, and a deferred invite is sent here.
		if (userNameCheckQue.size() == 0) {
			if (sendInvites)
				sendInvites();
			return;
		}
		String userName = userNameCheckQue.get(0);

		LogHelper.d("InviteViewController checkUserName " + userName);

		String query;
		// Names that pass email validation are searched by email, all others by title; for example
		// "bob" gives the query "title:bob".
		if (emailFormatCheck(userName))
			query = "email:" + userName;
		else
			query = "title:" + userName;

		BaxideAsyncTask bat = new BaxideAsyncTask();
		bat.setBaxideCaller(this);
		// The query is HTML-escaped before it goes into the XML body; the rest asks for up to 200
		// results from offset 0, sorted by title.
		String data = "<query>" + TextUtils.htmlEncode(query) + "</query>"
				+ "<offset>0</offset><count>200</count>"
				+ "<ascending>true</ascending><order>title</order>"
				+ "<group id=\"17179869184\"/><locale>0</locale>";
		// The answer arrives later through fetchResult or fetchError with USER_CHECK as the call.
		bat.execute("callServer", USER_CHECK, data);
	}

	/**
	 * Turns a ValidationException into false, so the result is true only when the validator
	 * accepts the name.
	 */
	boolean emailFormatCheck(String UserName) {
		boolean email;
		try {
			email = Validation.validateEmail(UserName, "email",
					"Email needs to be an email address.");
		} catch (ValidationException e) {
			LogHelper.d("user name not email " + e);
			e.printStackTrace();
			email = false;
		}
		return email;
	}

	void handleUsernameCheck(byte[] result) {
		LogHelper.d("username check result " + result);

		// Looks up the message in whatever view is current; if the invite page is not on top, the
		// message is not found and is left as it is.
		View view = viewInterface.getFlipper().getCurrentView();
		TextView cm = (TextView) view
				.findViewById(R.id.invite_user_check_message);
		if (cm != null) {
			cm.setVisibility(View.GONE);
		}

		// A null result is a failed check: its name is popped and shown red, and the queue goes on.
		if (result == null) {
			String username = userNameCheckQue.get(0);
			userNameCheckQue.remove(0);
			continueUserNameCheck();
			addButton(true, username, new ArrayList<Long>(), new ArrayList<String>());
			return;
		}

		// handle result
		boolean failed = true;
		// The list sizes before parsing mark where this reply's entries start, so the sublists
		// below hold only what this name found.
		int idCount = userIds.size();
		int emailCount = userEmails.size();
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser();
			InputStream in_s = new ByteArrayInputStream(result);

			parser.setInput(new InputStreamReader(in_s));
			int eventType = parser.getEventType();
			String current = null;
			String text = null;
                        Long userid = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					LogHelper.d("InviteViewController usernamecheck start "
							+ parser.getPrefix() + " " + parser.getName());
					// Tags are keyed as prefix:name, so a user element under the dc prefix becomes
					// "dc:user".
					current = parser.getPrefix() + ":" + parser.getName();
					break;
				case XmlPullParser.TEXT:
					LogHelper.d("InviteViewController usernamecheck text "
							+ current + " " + parser.getText());
                                        
                                        if (current != null && current.equalsIgnoreCase("dc:user")){
                                            userid = Long.parseLong(parser.getText());
                                        } else if (current != null && current.equalsIgnoreCase("atom:email")){
                                            text = parser.getText();
                                        }
                                        
					break;
				case XmlPullParser.END_TAG:
					LogHelper.d("InviteViewController usernamecheck end "
							+ current + " " + text + " " + userid);
					current = null;
					// Each end tag stores any pending email or id, and storing either one marks
					// the check as a match.
					if (text != null) {
                                            userEmails.add(text);
                                            text = null;
                                            failed = false;
					}
					if (userid != null) {
                                            userIds.add(userid);
                                            userid = null;
                                            current = null;
                                            failed = false;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The head is removed before the next check starts, so that check reads the following name
		// at index 0.
		String username = userNameCheckQue.get(0);
		userNameCheckQue.remove(0);
		continueUserNameCheck();
		// Copies of this reply's slice let the button later remove exactly these entries.
		addButton(failed, username, new ArrayList<Long>(userIds.subList(idCount, userIds.size())),
				new ArrayList<String>(userEmails.subList(emailCount, userEmails.size())));

	}

	/**
	 * Shows the checked name as a button, red if not found and green if found. Tapping it hides the
	 * button and drops the users the name found from the invite.
	 */
	void addButton(boolean failed, String userName, final ArrayList<Long> ids, final ArrayList<String> emails) {
		final Button theButton = new Button(context);
		
		theButton.setText(userName + " x ");
		
		if(failed) {
			theButton.setTextColor(Color.RED);
		} else {
			theButton.setTextColor(Color.GREEN);
		}
		theButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				theButton.setVisibility(View.GONE);
				// remove(Object) drops only the first equal entry, so if two names found the same
				// user, one copy of that user stays in the list.
				for (Long id : ids)
					userIds.remove(id);
				for (String email : emails)
					userEmails.remove(email);
			}

		});

		// If the invite page is no longer current, no button is shown, but the found users stay in
		// the lists.
		LinearLayout currentView = (LinearLayout) viewInterface.getFlipper().getCurrentView();
		if (currentView == null)
			return;
		LinearLayout ll = (LinearLayout) currentView
				.findViewById(R.id.invite_user_layout);
		if (ll == null)
			return;
		ll.addView(theButton);
	}

	public void sendInvites() {
		LogHelper.d("InviteViewController sending to "+userEmails+" "+userIds);
		// A deferred send is done now; later checks send nothing until invite is pressed again.
		sendInvites = false;
                if(sharingUserId == null || sharingUserId==0L)
                    sharingUserId = CacheService.getUserIdFromDB();
                StringBuilder data = new StringBuilder();
                data.append("<webshareInvite><webshares>");
                // With a password, the share element also carries the escaped password and the
                // owner id; without one, it carries only the share id.
                if(password!=null && password.length()>0)
                    data.append("<webshare id=\"").append(shareId).append("\" password=\"").append(TextUtils.htmlEncode(password)).append("\" ownerId=\"").append(sharingUserId).append("\"/>");
                else
                    data.append("<webshare id=\"").append(shareId).append("\"/>");
                data.append("</webshares>");

                data.append("<recipients>");
                // Ids go first, then emails, and both use the userId attribute; emails are escaped
                // first.
                for(int i = 0; i<userIds.size(); i++){
                    data.append("<recipient userId=\"").append(userIds.get(i)).append("\"/>");
                }
                for(int i = 0; i<userEmails.size(); i++){
                    data.append("<recipient userId=\"").append(TextUtils.htmlEncode(userEmails.get(i))).append("\"/>");
                }
                data.append("</recipients>");
                data.append("</webshareInvite>");
                
                LogHelper.d("InviteViewController posting invite for share "+shareId);
                // The post address ends in the cached user id, not the owner id.
                String url = "https://www.webshare.example/v1/webshares/invite/" + CacheService.getUserIdFromDB();

                BaxideAsyncTask bat = new BaxideAsyncTask();
                bat.setBaxideCaller(this);
                bat.execute("post", "post", url, data.toString());
	}

	@Override
	public void fetchResult(String call, byte[] result) {
		LogHelper.d("InviteViewController call success " + call);
		// Any call other than the user check is taken to be the invite post. Its success closes
		// the invite page; a refused post comes back without data and leaves the page open.
		if (call.equalsIgnoreCase(USER_CHECK)) 
			handleUsernameCheck(result);		
		else if (result == null)
			Toast.makeText(App.core, "Some users may not have recieved the invite.", Toast.LENGTH_SHORT).show();
		else {
			// Removes whatever view is current, which is expected to be the invite page.
			viewInterface.getFlipper().removeView(
					viewInterface.getFlipper().getCurrentView());
		}
	}

	@Override
	public void fetchError(String call, BaxideException e) {
		LogHelper.d("InviteViewController call failed "+call+" "+e);
		e.printStackTrace();
		// A failed check is handled like a null reply: the name is removed, the queue goes on, and
		// a red button with no users is added.
		if (call.equalsIgnoreCase(USER_CHECK)) {
			String username = userNameCheckQue.get(0);
			userNameCheckQue.remove(0);
			continueUserNameCheck();
			addButton(true, username, new ArrayList<Long>(), new ArrayList<String>());
		} else if(call.equalsIgnoreCase("post")) {
                    Toast.makeText(App.core, "Some users may not have recieved the invite.", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Errors that come without a call name are ignored.
     */
    @Override
    public void fetchError(BaxideException e) {}

}
