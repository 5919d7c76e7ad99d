/*
 * The device's launcher, played by Robolectric: with the app's TotemApplication created from
 * the manifest, it starts the activity of the MAIN/LAUNCHER intent and prints what the first
 * screen shows. Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package ucl.casa.totem.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ucl.casa.totem.R;

@RunWith(HostRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		// Unlike the device's launcher, which sends this intent through startActivity in a new
		// task, Robolectric builds the activity directly and runs it through create, start and
		// resume in this thread.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(activity.getMainLooper()).idle();

		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Activity: " + activity.getClass().getName());
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		StringBuilder names = new StringBuilder();
		for (int name : new int[] { R.string.SCAN, R.string.TALES, R.string.SETTINGS, R.string.ABOUT }) {
			if (shadowOf(tabs).getSpecByTag(activity.getString(name)) != null) {
				names.append(names.length() == 0 ? "" : ", ").append(activity.getString(name));
			}
		}
		System.out.println("Tabs: " + names + "; current: " + tabs.getCurrentTabTag());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("Alert: " + shadowOf(alert).getTitle() + " - " + shadowOf(alert).getMessage());
			System.out.println("Buttons: " + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
					+ " / " + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		}
	}
}
