/*
 * Robolectric tests that play the computer's end of Synchronization's Bluetooth link through
 * Harness. A test connects by a logo tap, reads the ConnectionDone greeting, then sends
 * "Number:.../Message: ..." lines and checks the SMS sent, the content-provider inserts, the
 * screen text and the lines written back. Every test starts a fresh Synchro tab, and end
 * disconnects whenever a computer connected so that SendThread and ReceiveThread don't outlive the
 * test. The collect helper covers the request and acknowledgment exchange, in which the collecting
 * thread stays blocked until the computer confirms.
 */
package mu.zz.bmsapplication;

import static mu.zz.bmsapplication.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4, 5, 7, 8: the computer over Bluetooth */
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {

	private Synchronization sync;
	private Harness.Computer computer;

	@Before
	public void start() throws Exception {
		sync = Harness.startSynchro();
	}

	@After
	public void end() throws Exception {
		// computer stays null in tests that never connect, such as failedAcceptStartsNothing,
		// which disconnects on its own.
		if (computer != null)
			Harness.disconnect(sync, computer);
	}

	private String text(int id) {
		return ((TextView) sync.findViewById(id)).getText().toString();
	}

	@Test
	public void logoMakesPhoneVisibleAndConnectsComputer() throws Exception {
		Button logo = (Button) sync.findViewById(R.id.refreshBlue);
		logo.performClick();
		// The tap must first start the discoverable request; getNextStartedActivity returns the
		// intent passed to startActivity.
		Intent request = shadowOf(sync).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		assertEquals("State: Waiting for the computer...", text(R.id.tvBlueState));
		assertNotNull(logo.getAnimation());
		assertNotNull(Harness.find(AcceptThread.class));
		assertNotNull(Harness.find(ReceiveThread.class));

		// Harness.accept returns only once the socket is saved and AcceptThread.getFirst() is 1,
		// so the screen state can be checked at once.
		computer = Harness.accept(sync);
		assertEquals("State: Connection established.", text(R.id.tvBlueState));
		assertEquals(R.drawable.logoblue, shadowOf(logo.getBackground()).getCreatedFromResId());
		assertFalse(logo.isEnabled());
		assertNull(logo.getAnimation());
		// Lines from the phone use @999@ between fields, and the greeting carries type 0.
		assertEquals("SYSTEM@999@ConnectionDone@999@0", computer.read());
	}

	@Test
	public void computerSendsSms() throws Exception {
		computer = Harness.connect(sync);
		// The ConnectionDone line is read first so later reads see only the answers to this test's
		// commands.
		computer.read();
		computer.send("Number:0612345678/Message: Hello");
		// Two SMS sent back to back check that the second doesn't reuse the first one's number or
		// text; Harness.Sms queues every send because the shadow keeps only the last.
		computer.send("Number:36180/Message: See you"); // a short code

		ShadowSmsManager.TextSmsParams first = Harness.Sms.texts.poll(10, TimeUnit.SECONDS);
		ShadowSmsManager.TextSmsParams second = Harness.Sms.texts.poll(10, TimeUnit.SECONDS);
		assertEquals("0612345678", first.getDestinationAddress());
		assertEquals("Hello", first.getText());
		assertEquals("36180", second.getDestinationAddress());
		assertEquals("See you", second.getText());
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(sync.getContentResolver()).getInsertStatements();
		// The sent-box inserts are made off the test thread, so await idles the main looper until
		// both are recorded before index 1 is read.
		await(() -> inserts.size() == 2);
		await(() -> text(R.id.tvSentMessage).equals("To: 36180\nMessage:\n See you"));
		assertEquals("content://sms/sent", inserts.get(1).getUri().toString());
		assertEquals("36180", inserts.get(1).getContentValues().getAsString("address"));
		assertEquals("See you", inserts.get(1).getContentValues().getAsString("body"));
	}

	/** The computer asks with command: the lines come back, then the collecting thread ends on command_Received */
	private void collect(String command, String collector, String... lines) throws Exception {
		// SYSTEM as the number makes the line a command to the phone instead of an SMS.
		computer.send("Number:SYSTEM/Message: " + command);
		for (String line : lines)
			assertEquals(line, computer.read());
		// waitingIn returns the thread parked in WAITING inside collector, so the acknowledgment
		// is sent only once the collector is waiting for it.
		Thread collecting = Harness.waitingIn(collector);
		computer.send("Number:SYSTEM/Message: " + command + "_Received");
		// A timed join followed by isAlive turns a hang into a failed assertion instead of a stuck
		// suite.
		collecting.join(10000);
		assertFalse(collecting.isAlive());
	}

	@Test
	public void computerGetsContactList() throws Exception {
		// Registers a provider at the contacts authority so the Phone.CONTENT_URI query returns
		// these two rows; contacts go back with type 1 and inbox SMS with type 2.
		Harness.Rows.serve(ContactsContract.AUTHORITY, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER},
				new Object[] {"Alice", "0612345678"}, new Object[] {"Bob", "0698765432"});
		computer = Harness.connect(sync);
		computer.read();
		collect("ContactList", "collectContactList", "Alice@999@0612345678@999@1", "Bob@999@0698765432@999@1");
	}

	@Test
	public void computerGetsInbox() throws Exception {
		Harness.Rows.serve("sms", new String[] {"address", "body"},
				new Object[] {"0612345678", "Hi there"}, new Object[] {"0698765432", "Call me"});
		computer = Harness.connect(sync);
		computer.read();
		collect("InboxMessage", "collectInboxMessage", "0612345678@999@Hi there@999@2", "0698765432@999@Call me@999@2");

		// an empty inbox sends no line
		Harness.Rows.rows = new Object[0][];
		collect("InboxMessage", "collectInboxMessage");
		// Nothing left to read confirms that the empty inbox wrote no stray line.
		assertFalse(computer.in.ready());
	}

	@Test
	public void computerEndsConnection() throws Exception {
		computer = Harness.connect(sync);
		computer.read();
		// Earlier started activities are cleared so the next one read is the relaunch after the
		// connection ends.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		SendThread send = Harness.find(SendThread.class);
		computer.send("Number:SYSTEM/Message: EndOfConnection");
		send.join(10000);
		assertFalse(send.isAlive());
		// The toast is posted through the main looper, so await idles it until the toast shows.
		await(() -> ShadowToast.showedToast(Harness.CLOSED));
		Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(sync, MainActivity.class), relaunch.getComponent());
	}

	@Test
	public void failedAcceptStartsNothing() throws Exception {
		sync.findViewById(R.id.refreshBlue).performClick();
		// The accept thread parks in a method named accept; interrupting it makes the accept fail.
		Thread accept = Harness.waitingIn("accept");
		accept.interrupt();
		accept.join(10000);
		// newIdSMS still 0 and no SendThread alive show that the failed accept started nothing.
		assertEquals(0, sync.getNewIdSMS());
		assertNull(Harness.find(SendThread.class));
		// With no SendThread alive, disconnect never touches the null computer and only ends
		// ReceiveThread.
		Harness.disconnect(sync, null);
	}

	@Test
	public void computerGoneEndsSendThread() throws Exception {
		computer = Harness.connect(sync);
		computer.read();
		SendThread send = Harness.find(SendThread.class);
		// Closing the computer's writer ends the stream SendThread reads, and the thread must stop
		// on that.
		computer.out.close();
		send.join(10000);
		assertFalse(send.isAlive());
	}

	@Test
	public void receivedSmsIsShownAndForwarded() throws Exception {
		computer = Harness.connect(sync);
		computer.read();
		receiveSms("+33612345678", "Hello");
		// The +33 prefix is forwarded as a leading 0: +33612345678 becomes 0612345678; the next
		// check expects +447700900123 to become 07700900123.
		assertEquals("0612345678@999@Hello@999@0", computer.read());
		await(() -> text(R.id.tvReceivedMessage).equals("From: 0612345678\nMessage: Hello"));

		// the next SMS comes alone, without the first one's text
		receiveSms("+447700900123", "World");
		assertEquals("07700900123@999@World@999@0", computer.read());
		await(() -> text(R.id.tvReceivedMessage).equals("From: 07700900123\nMessage: World"));
	}

	private void receiveSms(String from, String body) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The body is encoded as UTF-16BE to match the UCS-2 coding that Harness.pdu writes when
		// toPort is false.
		intent.putExtra("pdus", new Object[] {Harness.pdu(from, body.getBytes(StandardCharsets.UTF_16BE), false)});
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
