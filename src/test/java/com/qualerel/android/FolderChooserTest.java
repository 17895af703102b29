/*
 * Starts FolderChooser with no saved login, after Host.bindCacheService has cleared static state,
 * and checks that it shows the username and password fields and the login and sign-up controls.
 */
package com.qualerel.android;

import static org.junit.Assert.assertNotNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderChooserTest {
	@Test
	public void withoutSavedLoginShowsLoginPage() {
		Host.bindCacheService();
		FolderChooser chooser = Robolectric.buildActivity(FolderChooser.class).setup().get();
		Host.idle();
		assertNotNull(chooser.findViewById(R.id.Username));
		assertNotNull(chooser.findViewById(R.id.Password));
		assertNotNull(chooser.findViewById(R.id.Login));
		assertNotNull(chooser.findViewById(R.id.Sign_up));
	}
}
