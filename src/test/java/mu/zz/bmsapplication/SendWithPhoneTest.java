/*
 * Robolectric tests drive the Message tab by filling its number, message and encryption box and
 * clicking send, then check the outgoing SMS or data message, the row written to the SMS sent box
 * and the sent-message view on the Synchro tab. The Synchro tab is started in setup because the
 * tests read its content resolver and contact key database. Encrypted sends either use a key
 * already stored for the number or first send a key request and finish once Harness delivers the
 * key. Contact picking is answered with a fake result and rows served through Harness.
 */
package mu.zz.bmsapplication;

import static mu.zz.bmsapplication.Harness.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.DataMessageParams;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: the Message tab */
@RunWith(RobolectricTestRunner.class)
public class SendWithPhoneTest {

	private Synchronization sync;
	private SendWithPhone phone;

	@Before
	public void start() throws Exception {
		MainActivity main = Harness.launch();
		sync = Harness.startTab(main, "Synchro");
		phone = Harness.startTab(main, "Message");
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper runs the work the click posted, so the tests can assert right after
	 * the call.
	 */
	private void send(String number, String message, boolean encrypted) {
		((TextView) phone.findViewById(R.id.numeroManuel)).setText(number);
		((TextView) phone.findViewById(R.id.message)).setText(message);
		((CheckBox) phone.findViewById(R.id.check_encrypted)).setChecked(encrypted);
		phone.findViewById(R.id.send_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private InsertStatement lastInsert() {
		// Reads the first recorded insert, so it reflects the first message stored, and checks it
		// went to the sent box under OTHER.
		InsertStatement insert = shadowOf(sync.getContentResolver()).getInsertStatements().get(0);
		assertEquals("content://sms/sent", insert.getUri().toString());
		assertEquals(OTHER, insert.getContentValues().getAsString("address"));
		return insert;
	}

	@Test
	public void plainSmsIsSentStoredShownAndFieldsCleared() {
		// The spaced international number ends up as the same destination as OTHER, and the
		// Synchro view shows it in local form, 0612345678.
		send("+33 6 12 34 56 78", "Hi", false);
		TextSmsParams sms = Harness.Sms.texts.poll();
		assertEquals(OTHER, sms.getDestinationAddress());
		assertEquals("Hi", sms.getText());
		assertEquals("Hi", lastInsert().getContentValues().getAsString("body"));
		assertEquals("To: 0612345678\nMessage: Hi", text(sync, R.id.tvSentMessage));
		// Both inputs are cleared after a successful send.
		assertEquals("", text(phone, R.id.numeroManuel));
		assertEquals("", text(phone, R.id.message));
	}

	@Test
	public void checkedSmsIsSentEncryptedWithStoredKey() throws Exception {
		MyRSA other = new MyRSA();
		other.generateKeyPair();
		sync.getContactKeyBdd().open();
		// With OTHER's public key stored first, the send can encrypt at once.
		sync.getContactKeyBdd().insertContact(OTHER, other.getPublicKeyInBytes());
		sync.getContactKeyBdd().close();

		send(OTHER, "Secret", true);
		// Only the holder of the matching private key can read the data message, which proves it
		// was encrypted for OTHER.
		assertEquals("Secret", other.decryptInString(Harness.nextData().getData()));
		// The sent box keeps the plain text with an "[Encrypted]" line in front, not the cipher
		// bytes.
		assertEquals("[Encrypted]\nSecret", lastInsert().getContentValues().getAsString("body"));
		assertEquals("To: 0612345678\nMessage: [Encrypted]\nSecret", text(sync, R.id.tvSentMessage));
	}

	@Test
	public void keyArrivingLaterEncryptsItsOwnMessage() throws Exception {
		MyRSA other = new MyRSA();
		other.generateKeyPair();
		send(OTHER, "Secret", true);
		// With no stored key, the first data message sent is the key request itself.
		assertEquals("Ask for public key", new String(Harness.nextData().getData()));
		Harness.waitingIn("askForPublicKey");
		// This plain message to another number goes out in between and must not be the one
		// encrypted when the key arrives.
		send("0698765432", "Hi", false); // while the key is awaited

		Harness.receiveKey(OTHER, other.getPublicKeyInBytes());
		DataMessageParams sent = Harness.nextData();
		assertEquals(OTHER, sent.getDestinationAddress());
		assertEquals("Secret", other.decryptInString(sent.getData()));
		List<InsertStatement> inserts = shadowOf(sync.getContentResolver()).getInsertStatements();
		// The insert for the pending secret is written later, so the test waits for a second row;
		// index 1 is that row.
		Harness.await(() -> inserts.size() == 2);
		assertEquals(OTHER, inserts.get(1).getContentValues().getAsString("address"));
		assertEquals("[Encrypted]\nSecret", inserts.get(1).getContentValues().getAsString("body"));
	}

	@Test
	public void emptyNumberEndsInTheCodesCatch() {
		// An empty number sends no text and only logs the failure under the "Error" tag.
		send("", "Hi", false);
		assertTrue(Harness.Sms.texts.isEmpty());
		assertTrue(ShadowLog.getLogsForTag("Error").stream().anyMatch(log -> log.msg.equals("The message can't be sent")));
	}

	@Test
	public void pickedContactFillsNumber() {
		// The served row answers the contact lookup with one phone number.
		Harness.Rows.serve(ContactsContract.AUTHORITY, new String[] {Phone.NUMBER}, new Object[] {"0612345678"});
		pickContact();
		assertEquals("0612345678", text(phone, R.id.numeroManuel));

		// a contact without a number
		Harness.Rows.rows = new Object[0][];
		pickContact();
		assertEquals("", text(phone, R.id.numeroManuel));
		assertEquals("No number found for contact.", ShadowToast.getTextOfLatestToast());
	}

	private void pickContact() {
		phone.findViewById(R.id.vers_repertoire).performClick();
		IntentForResult pick = shadowOf(phone).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		// The result names contact 42 under the contacts URI, which the activity then looks up.
		shadowOf(phone).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
	}
}
