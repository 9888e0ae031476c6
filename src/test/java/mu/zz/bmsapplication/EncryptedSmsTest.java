/*
 * Tests the key exchange and the encrypted SMS between this phone and another phone, played by a
 * MyRSA pair generated for each test. Data SMS go to port 10012 and are captured through
 * Harness.Sms; incoming ones are handed straight to a new DATAReceiver. A key travels as a start
 * message "#@1@#" with its length, then parts "#@2@#" carrying up to 122 key bytes each, then an
 * end "#@3@#". A sender with no stored key sends "Ask for public key" and stays blocked in
 * askForPublicKey until the key or the no-key marker arrives.
 */
package mu.zz.bmsapplication;

import static mu.zz.bmsapplication.Harness.OTHER;
import static mu.zz.bmsapplication.Harness.await;
import static mu.zz.bmsapplication.Harness.nextData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager.DataMessageParams;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 9: keys exchanged and SMS encrypted between phones */
@RunWith(RobolectricTestRunner.class)
public class EncryptedSmsTest {

	private static final String NO_APP = "The Addressee hasn't downloaded or started BMS application.";

	private Synchronization sync;
	private Harness.Computer computer;
	/**
	 * Its public key is what this phone receives, and its private key decrypts what this phone
	 * sends.
	 */
	private final MyRSA other = new MyRSA();

	@Before
	public void start() throws Exception {
		sync = Harness.startSynchro();
		other.generateKeyPair();
	}

	@After
	public void end() throws Exception {
		if (computer != null)
			Harness.disconnect(sync, computer);
	}

	/** A data SMS to the other phone, decrypted with its private key */
	private String decrypt(DataMessageParams sent) {
		assertEquals(OTHER, sent.getDestinationAddress());
		assertEquals(10012, sent.getDestinationPort());
		// decryptInString drops the leading zero bytes left by unpadded RSA, so the result
		// compares directly with the plain text.
		return other.decryptInString(sent.getData());
	}

	private List<ShadowContentResolver.InsertStatement> inserts() {
		return shadowOf(sync.getContentResolver()).getInsertStatements();
	}

	@Test
	public void keyRequestIsAnsweredWithOwnPublicKey() throws Exception {
		Harness.receiveData(OTHER, "Ask for public key".getBytes());
		sync.getContactKeyBdd().open();
		byte[] key = sync.getContactKeyBdd().getKeyWithNumber("myPublicKey");
		sync.getContactKeyBdd().close();

		// The start message carries the key's byte length as decimal text, e.g. "#@1@#162" for a
		// 162-byte key.
		assertEquals("#@1@#" + key.length, new String(nextData().getData()));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		DataMessageParams part;
		// Each part loses its five mark bytes and is appended, until the first message that isn't
		// a part, which must be the end.
		while (new String((part = nextData()).getData()).startsWith("#@2@#"))
			joined.write(part.getData(), 5, part.getData().length - 5);
		assertEquals("#@3@#", new String(part.getData()));
		assertEquals(OTHER, part.getDestinationAddress());
		assertEquals(10012, part.getDestinationPort());
		assertArrayEquals(key, joined.toByteArray());
	}

	@Test
	public void receivedKeyWakesWaitingSender() throws Exception {
		byte[][] asked = new byte[1][];
		// askForPublicKey blocks until a key arrives, so it runs on its own thread; the one-slot
		// array carries the result out of the lambda.
		Thread sender = new Thread(() -> asked[0] = SendThread.askForPublicKey(OTHER, "Hi", (short) 10012));
		sender.start();
		Harness.waitingIn("askForPublicKey");
		assertEquals("Ask for public key", new String(nextData().getData()));

		byte[] key = other.getPublicKeyInBytes();
		// The start comes from +33612345678, and only parts from that same number may complete the
		// key.
		Harness.receiveData("+33612345678", ("#@1@#" + key.length).getBytes());
		// a part and an end from a third phone are left out
		Harness.receiveData("0698765432", "#@2@#stray".getBytes());
		Harness.receiveData("0698765432", "#@3@#".getBytes());
		sender.join(500);
		// Still alive after half a second shows that a part and an end from a third phone didn't
		// finish the exchange.
		assertTrue(sender.isAlive());
		Harness.receiveKeyParts("+33612345678", key);
		sender.join(10000);
		assertArrayEquals(other.getPublicKeyInBytes(), asked[0]);
		assertArrayEquals(other.getPublicKeyInBytes(), DATAReceiver.getRecKeyByte());
	}

	@Test
	public void encryptedSmsIsDecryptedStoredShownAndNotified() throws Exception {
		MyRSA toThisPhone = new MyRSA();
		// Encrypting with this phone's own public key yields what another phone holding that key
		// would send.
		toThisPhone.setPublicKey(DATAReceiver.getMyPublicKey());
		Harness.receiveData("+33612345678", toThisPhone.crypt("Meet at noon"));

		ShadowContentResolver.InsertStatement insert = inserts().get(0);
		assertEquals("content://sms/inbox", insert.getUri().toString());
		assertEquals(OTHER, insert.getContentValues().getAsString("address"));
		// The decrypted text is stored in the inbox after an "[Encrypted]" line.
		assertEquals("[Encrypted]\nMeet at noon", insert.getContentValues().getAsString("body"));
		// The sender +33612345678 is shown as 0612345678.
		assertEquals("To: 0612345678\nMessage: [Encrypted]\nMeet at noon",
				((TextView) sync.findViewById(R.id.tvReceivedMessage)).getText().toString());
		assertEquals(OTHER, sync.getReceivedSender());
		assertEquals("Meet at noon", sync.getReceivedMessage());
		assertEquals(1, sync.getNewIdSMS());
		// 1234 is the id of the notification that carries the message text.
		Notification notification = shadowOf(sync.getSystemService(NotificationManager.class)).getNotification(1234);
		assertEquals("Meet at noon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// data shorter than the key exchange's marks is decrypted like the rest
		Harness.receiveData(OTHER, "Hi".getBytes());
		assertEquals(2, sync.getNewIdSMS());
	}

	@Test
	public void computerSendsEncryptedSmsWithStoredKey() throws Exception {
		sync.getContactKeyBdd().open();
		sync.getContactKeyBdd().insertContact(OTHER, other.getPublicKeyInBytes());
		sync.getContactKeyBdd().close();
		computer = Harness.connect(sync);
		computer.read();

		// 130 characters exceed one 120-character block, so the text goes out as two data SMS (120
		// and 10 characters) whose decryptions join back into it.
		String text = "0123456789".repeat(13);
		// The number follows SYSTEM, and everything after "Secure" is the text to encrypt.
		computer.send("Number:SYSTEM" + OTHER + "/Message: Secure" + text);
		assertEquals(text, decrypt(nextData()) + decrypt(nextData()));
		await(() -> inserts().size() == 1);
		assertEquals("content://sms/sent", inserts().get(0).getUri().toString());
		assertEquals("[Encrypted]\n" + text, inserts().get(0).getContentValues().getAsString("body"));
	}

	/** The computer's "Secure" SMS to a number whose key isn't stored: the phone asks that number for it */
	private void secureHelloWithoutKey() throws Exception {
		computer = Harness.connect(sync);
		computer.read();
		computer.send("Number:SYSTEM" + OTHER + "/Message: SecureHello");
		// With no stored key the first data SMS is the request, and the sending thread then waits
		// in askForPublicKey.
		assertEquals("Ask for public key", new String(nextData().getData()));
		Harness.waitingIn("askForPublicKey");
	}

	@Test
	public void computerSendsEncryptedSmsOnceKeyArrives() throws Exception {
		secureHelloWithoutKey();

		// Once the key arrives the waiting send goes on, and the key is stored under the number.
		Harness.receiveKey(OTHER, other.getPublicKeyInBytes());
		assertEquals("Hello", decrypt(nextData()));
		sync.getContactKeyBdd().open();
		assertArrayEquals(other.getPublicKeyInBytes(), sync.getContactKeyBdd().getKeyWithNumber(OTHER));
		sync.getContactKeyBdd().close();
	}

	@Test
	public void noKeyInTimeGivesToastAndNoEncryptedSms() throws Exception {
		secureHelloWithoutKey();

		// what the 20-minute timer leaves when no key came
		synchronized (SendThread.getWaitKey()) {
			// notify needs the monitor of getWaitKey(); setting the marker inside the same block
			// means the woken thread reads "noKey".
			DATAReceiver.setRecKeyByte("noKey".getBytes());
			SendThread.getWaitKey().notify();
		}
		await(() -> ShadowToast.showedToast(NO_APP));
		// No data SMS follows the request when no key came.
		assertTrue(Harness.Sms.data.isEmpty());
		sync.getContactKeyBdd().open();
		assertNull(sync.getContactKeyBdd().getKeyWithNumber(OTHER)); // the next Secure SMS asks again
		sync.getContactKeyBdd().close();
	}
}
