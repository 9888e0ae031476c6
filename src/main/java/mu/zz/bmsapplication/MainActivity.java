/*
 * Launcher that fills its TabHost with three tabs, each hosting its own activity started from an
 * Intent: Synchronization, SendWithPhone and DropboxActivity. The tag strings also serve as the
 * labels, and they are what Harness.startTab uses to find each tab.
 */
package mu.zz.bmsapplication;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/** Launcher activity: the three tabs of the application, at the bottom */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TabHost tabHost = getTabHost();
		// "Synchro" is the tag tests look up to start this tab's activity.
		tabHost.addTab(tabHost.newTabSpec("Synchro").setIndicator("Synchro")
				.setContent(new Intent(this, Synchronization.class)));
		tabHost.addTab(tabHost.newTabSpec("Message").setIndicator("Message")
				.setContent(new Intent(this, SendWithPhone.class)));
		tabHost.addTab(tabHost.newTabSpec("Export").setIndicator("Export")
				.setContent(new Intent(this, DropboxActivity.class)));
	}
}
