/*
 * Brings the app up as the tests do, logs in through the dialog and prints the main screen, its
 * visible menu and the two list dialogs, asserting nothing.
 */
package com.sellavel.tccgra;

import static com.sellavel.tccgra.LoginForTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tccgra.server.TccgraServer;

/**
 * Starts the app (README): the replacement server, MainActivity in Robolectric, a login from the dialog
 * with -Dapp.user/-Dapp.password (default water/water3), then prints the main screen and its menu.
 * Not a test of the suite: run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TccgraServer server = TccgraServer.start();
		try {
			LoginForTest.grantPermissions();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// With no stored credentials, the latest dialog right after setup is the login dialog
			// the app opens at launch.
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) login.findViewById(R.id.login_account)).setText(System.getProperty("app.user", "water"));
			((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("app.password", "water3"));
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TextView user = main.findViewById(R.id.mainUser);
			// Stops when the name is filled, or when a dialog other than the login or a progress
			// dialog appears, which is the error reply; && binds tighter than ||.
			waitFor(() -> user.length() > 0 || ShadowAlertDialog.getLatestAlertDialog() != login
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
			// An empty name after the wait means the error case, so its title and message are
			// printed instead.
			if (user.length() == 0) {
				AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println(shadowOf(error).getTitle() + ": " + shadowOf(error).getMessage());
				return;
			}
			System.out.println("使用者: " + user.getText());
			System.out.println("單位: " + ((TextView) main.findViewById(R.id.mainUnit)).getText());
			System.out.println(((TextView) main.findViewById(R.id.version)).getText());
			List<CharSequence> menu = new ArrayList<>();
			for (int id : new int[] { R.id.mainConstructImgItem, R.id.mainSupplyImgItem, R.id.mainEmergencyCaseItem,
					R.id.mainCompleteCheckItem, R.id.mainPatrolImgItem, R.id.mainQueryImgItem, R.id.mainGis,
					R.id.mainReUpdate, R.id.logout })
				if (main.findViewById(id).isShown())
					menu.add(main.findViewById(id).getContentDescription());
			System.out.println("選單: " + String.join(", ", menu));
			// Each of these items opens a list dialog; its adapter items are printed and it is
			// dismissed before the next click.
			for (int id : new int[] { R.id.mainQueryImgItem, R.id.mainGis }) {
				main.findViewById(id).performClick();
				AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
				ListAdapter items = choice.getListView().getAdapter();
				List<String> names = new ArrayList<>();
				for (int i = 0; i < items.getCount(); i++)
					names.add(String.valueOf(items.getItem(i)));
				System.out.println(shadowOf(choice).getTitle() + ": " + String.join(", ", names));
				choice.dismiss();
			}
		} finally {
			// Stopped in finally, so an early return or an exception still frees the port.
			server.stop();
		}
	}
}
