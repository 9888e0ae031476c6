/*
 * Tests export and import of the key database. The launcher, the Synchro tab and the Export tab
 * are started from their tab intents, Synchro first so that the keys database holds its own key
 * rows. A button tap starts a sign-in activity whose result the test supplies, and the exported
 * copy under the files directory is then checked against the database.
 */
package mu.zz.bmsapplication;

import static mu.zz.bmsapplication.Harness.OTHER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 12 and 13: the key database exported to Dropbox and imported back */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	private Synchronization sync;
	private DropboxActivity dropbox;

	@Before
	public void start() throws Exception {
		MainActivity main = Harness.launch();
		sync = Harness.startTab(main, "Synchro");
		dropbox = Harness.startTab(main, "Export");
	}

	private String output() {
		return ((TextView) dropbox.findViewById(R.id.test_output)).getText().toString();
	}

	private File inDropbox() {
		return new File(dropbox.getFilesDir(), "Dropbox/keylist.db");
	}

	/** A tap on the button; the sign-in, when one is asked for, answers resultCode */
	private void tap(int button, int resultCode) {
		dropbox.findViewById(button).performClick();
		// Null when the tap started no sign-in; then no result is delivered.
		IntentForResult signIn = shadowOf(dropbox).getNextStartedActivityForResult();
		if (signIn != null)
			shadowOf(dropbox).receiveResult(signIn.intent, resultCode, null);
	}

	@Test
	public void exportWritesEncryptedDatabaseToDropbox() throws Exception {
		tap(R.id.link_export, Activity.RESULT_OK);
		assertTrue(output().contains("Exportation completed"));

		byte[] database = Files.readAllBytes(dropbox.getDatabasePath("keylist.db").toPath());
		File decrypted = new File(dropbox.getCacheDir(), "decrypted.db");
		// Decrypting the exported copy with MyAES must give back the database bytes exactly, so
		// the export is a whole encrypted copy.
		MyAES.decrypt("AES_KEY_16_BYTES", inDropbox().getPath(), decrypted.getPath());
		assertArrayEquals(database, Files.readAllBytes(decrypted.toPath()));
		// The raw exported bytes must not hold the key row's name as plain text.
		assertFalse(new String(Files.readAllBytes(inDropbox().toPath())).contains("myPublicKey"));
	}

	@Test
	public void cancelledSignInWritesNothing() {
		tap(R.id.link_export, Activity.RESULT_CANCELED);
		assertEquals("Link to Dropbox failed or was cancelled.", output());
		assertFalse(inDropbox().exists());
	}

	@Test
	public void importBringsBackExportedKeys() throws Exception {
		tap(R.id.link_export, Activity.RESULT_OK);
		// A row added after the export must be gone after the import, showing that the import
		// replaces the database instead of merging into it.
		sync.getContactKeyBdd().open();
		sync.getContactKeyBdd().insertContact(OTHER, "later key".getBytes());
		sync.getContactKeyBdd().close();

		tap(R.id.link_import, Activity.RESULT_OK);
		assertTrue(output().contains("Importation completed"));
		sync.getContactKeyBdd().open();
		assertNull(sync.getContactKeyBdd().getKeyWithNumber(OTHER));
		assertNotNull(sync.getContactKeyBdd().getKeyWithNumber("myPublicKey"));
		sync.getContactKeyBdd().close();
	}

	@Test
	public void importOfFolderSaysItIsAFolder() {
		// A directory at the import path makes the import report a folder instead of reading it.
		assertTrue(inDropbox().mkdirs());
		tap(R.id.link_import, Activity.RESULT_OK);
		assertEquals("'/keylist.db' is a folder.\n", output());
	}
}
