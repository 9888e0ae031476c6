/*
 * Robolectric test of the launcher and the first start of the Synchro tab. It checks that the tabs
 * tagged Synchro, Message and Export open their activities, that the first start shows a welcome
 * dialog and stores a key pair matching DATAReceiver's keys, and that a later start shows no
 * dialog and keeps the same keys.
 */
package mu.zz.bmsapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher, its tabs, the keys database */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsThreeTabsAndFirstStartStoresKeys() throws Exception {
		MainActivity main = Harness.launch();
		TabHost tabs = main.getTabHost();
		assertEquals(Synchronization.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("Synchro")).getContentAsIntent().getComponent().getClassName());
		assertEquals(SendWithPhone.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("Message")).getContentAsIntent().getComponent().getClassName());
		assertEquals(DropboxActivity.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("Export")).getContentAsIntent().getComponent().getClassName());

		Synchronization sync = Harness.startTab(main, "Synchro");
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(welcome);
		assertEquals("Welcome to BMS", shadowOf(welcome).getTitle().toString());
		sync.getContactKeyBdd().open();
		// The key pair is stored under fixed names in the contact key table, beside contacts'
		// numbers.
		byte[] publicKey = sync.getContactKeyBdd().getKeyWithNumber("myPublicKey");
		byte[] privateKey = sync.getContactKeyBdd().getKeyWithNumber("myPrivateKey");
		sync.getContactKeyBdd().close();
		assertArrayEquals(publicKey, DATAReceiver.getMyPublicKey());
		assertArrayEquals(privateKey, DATAReceiver.getMyPrivateKey());

		// a later start keeps the keys and says nothing
		ShadowAlertDialog.reset();
		Harness.startSynchro();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(publicKey, DATAReceiver.getMyPublicKey());
	}
}
