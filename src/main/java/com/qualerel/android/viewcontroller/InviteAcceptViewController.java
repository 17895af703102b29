/*
 * Shows a screen listing pending share invites, each with a sentence naming the sharing user and
 * the shared item, plus Accept and Reject buttons. Clicking either button passes the invite to
 * App.updateHandler and hides that invite's row; once the invite map passed in is empty, it also
 * restores the previously active flow view and removes the current flipper view. The flow id that
 * was active before the screen appeared is kept in lastFlow, and the flow controller is set to
 * NO_VIEW while the screen is up.
 */
package com.qualerel.android.viewcontroller;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.FlowController;
import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ViewInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InviteAcceptViewController {
	/**
	 * Keys looked up in each invite map.
	 */
	public static String EVENT_NAME = "name";
	public static String EVENT_SHARE_ID = "id";
	public static String EVENT_PASSWORD = "password";
	public static String EVENT_USER_NAME = "sharingUserName";
	private static final String EVENT_FIRST_NAME = "sharingUserFirstName";
	private static final String EVENT_lAST_NAME = "sharingUserLastName";
	public static final String EVENT_ID = "eventId";
	public ArrayList<HashMap> invites;
	/**
	 * An instance field read at click time, so a later call to showAcceptView on the same
	 * controller replaces the value that buttons on earlier screens restore.
	 */
	private int lastFlow = 0;
	public void showAcceptView(final HashMap invites, ViewInterface viewInterface) {		
		final ViewFlipper flipper = viewInterface.getFlipper();
		final LayoutInflater inflater = viewInterface.getInflater();

		LinearLayout acceptView = (LinearLayout) inflater.inflate(R.layout.invite_share_accept, flipper, false);
		LinearLayout acceptBody = (LinearLayout) acceptView.findViewById(R.id.invite_accept_body);
		
		Iterator<Map.Entry<String, HashMap>> entries = invites.entrySet().iterator();
		LogHelper.d("InviteAcceptViewController showAcceptView "+invites);
		
		while(entries.hasNext()) {
			final HashMap invite = entries.next().getValue();
			
			// Missing keys print as "null" in the sentence, since both String.valueOf and string
			// concatenation render null that way.
			String text = String.valueOf(invite.get(EVENT_FIRST_NAME));
			text += " "+invite.get(EVENT_lAST_NAME);
			text += " would like to share "+invite.get(EVENT_NAME)+" with you.  Follow the share?";
		
			ImageView icon = new ImageView(App.core);
			icon.setImageResource(R.drawable.folder_webshare);
			TextView message = new TextView(App.core);
			message.setText(text);
			final LinearLayout acceptBodyItem = new LinearLayout(App.core);
			acceptBodyItem.setOrientation(LinearLayout.HORIZONTAL);
			final LinearLayout buttons = new LinearLayout(App.core);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			
			Button accept = new Button(App.core);
			accept.setText("Accept");
			accept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					App.updateHandler.acceptInvite(invite);
					
					// The emptiness check reads the same map the screen was built from, so the
					// screen closes only if that map is empty after acceptInvite returns.
					if (invites.size() == 0) {
						FlowController.getFlowController().setCurrentActiveView(lastFlow);
						flipper.removeView(flipper.getCurrentView());
					}
					buttons.setVisibility(View.GONE);
					acceptBodyItem.setVisibility(View.GONE);
				}
			});
			
			Button reject = new Button(App.core);
			reject.setText("Reject");			
			reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App.updateHandler.removeInvite(invite);
					
					if (invites.size() == 0) {
						FlowController.getFlowController().setCurrentActiveView(lastFlow);
						flipper.removeView(flipper.getCurrentView());
					}
					buttons.setVisibility(View.GONE);
					acceptBodyItem.setVisibility(View.GONE);
				}
			});
			
			acceptBodyItem.addView(icon);
			acceptBodyItem.addView(message);
			
			buttons.addView(accept);
			buttons.addView(reject);
			
			acceptBody.addView(acceptBodyItem);
			acceptBody.addView(buttons);
		}
		viewInterface.getFlipper().addView(acceptView);
		viewInterface.getFlipper().showNext();
		// Recorded after the screen is added, then the controller is switched to NO_VIEW; the
		// click handlers read lastFlow to switch back.
		lastFlow = FlowController.getFlowController().getCurrentActiveView();
		FlowController.getFlowController().setCurrentActiveView(FlowController.NO_VIEW);
	}
}
