/*
 * Builds the in-app billing screen: it inflates the list layout, hands its inflated toolbar stub
 * to the view interface, adds one row per available item with title, price, description and a buy
 * button, then pushes the screen onto the flipper and moves to it. Item data comes from the shared
 * App.inAppBillingHelper.
 */
package com.qualerel.android.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ViewInterface;

import java.util.ArrayList;

public class InAppBillingViewController {
	public void showBillingView(ViewInterface viewInterface, Context context, final Activity activity) {
		final ViewFlipper flipper = viewInterface.getFlipper();
		final LayoutInflater inflater = viewInterface.getInflater();
		RelativeLayout inAppBillingView = (RelativeLayout)inflater.inflate(R.layout.in_app_billing_list, flipper, false);
		ViewStub listToolbarStub = (ViewStub) inAppBillingView.findViewById(R.id.list_toolbar_stub);
		viewInterface.initToolbar((ViewGroup) listToolbarStub.inflate(), 2);
		LinearLayout centerLayout = (LinearLayout) inAppBillingView.findViewById(R.id.in_app_billing_center);
		ArrayList<String> items = App.inAppBillingHelper.getAvailableItems();
		// Rows are built only once the helper's inventory is loaded; otherwise the screen shows
		// just the toolbar and the footer spacer.
		if (App.inAppBillingHelper.inventoryCM != null) {
			for (int i = 0; i < items.size(); i++) {
				final String purchase = items.get(i);
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.VERTICAL);
				// Rows alternate colours by index: even rows such as 0 and 2 are cyan, odd rows
				// such as 1 and 3 are green.
				if (i % 2 > 0)
					row.setBackgroundColor(Color.GREEN);
				else
					row.setBackgroundColor(Color.CYAN);

				TextView title = new TextView(context);
				title.setText(App.inAppBillingHelper.getTitle(purchase));
				title.setTextColor(Color.WHITE);
				title.setTextSize(18);
				title.setPadding(4, 2, 4, 2);

				row.addView(title);
				TextView price = new TextView(context);
				price.setText(App.inAppBillingHelper.getPrice(purchase));
				price.setTextSize(18);
				price.setTextColor(Color.WHITE);
				price.setPadding(4, 2, 4, 2);

				row.addView(price);

				TextView description = new TextView(context);
				description.setText(App.inAppBillingHelper.getDescription(purchase));
				description.setTextSize(18);
				description.setPadding(4, 2, 4, 2);
				description.setTextColor(Color.WHITE);

				row.addView(description);
				Button buyButton = new Button(context);
				buyButton.setText("Buy Space");
				// The listener captures the final purchase id of this loop pass, so each button
				// logs its own item.
				buyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LogHelper.d("Should make in app billing purchase for "+purchase);
						App.inAppBillingHelper.makePurchase(
								"android.test.purchased",
										activity,
								123456789);

					}
				});
				row.addView(buyButton);
				centerLayout.addView(row);
			}
		}

		LinearLayout footerLayout = new LinearLayout(context);
		// A 60-pixel empty footer is added after the rows, and it is present even when no rows
		// were built.
		footerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
		centerLayout.addView(footerLayout);

		// The view must be added before showNext so the flipper has a child to move to.
		flipper.addView(inAppBillingView);
		flipper.showNext();			
	}
}
