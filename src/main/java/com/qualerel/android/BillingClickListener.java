/*
 * Forwards every click on the view it is attached to into showInAppBillingView on the Core given
 * at construction.
 */
package com.qualerel.android;

import android.view.View;

class BillingClickListener implements View.OnClickListener {

	final Core core;

	BillingClickListener(Core core) {
		this.core = core;
	}

	@Override
	public void onClick(View v) {
		core.showInAppBillingView();
	}

}
