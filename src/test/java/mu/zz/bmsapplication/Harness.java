package mu.zz.bmsapplication;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does, and plays the computer and the other phones. */
final class Harness {

	static final String OTHER = "0612345678";
	static final String CLOSED = "The connection has been closed.";

	/** The launcher, from the package manager's launch intent */
	static MainActivity launch() {
		Sms.texts.clear();
		Sms.data.clear();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** A tab's activity, started from the tab's intent as Android would */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T startTab(MainActivity main, String tag) throws ClassNotFoundException {
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The launcher and its Synchro tab */
	static Synchronization startSynchro() throws ClassNotFoundException {
		return startTab(launch(), "Synchro");
	}

	/** Runs the main looper until the condition holds */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	/** The living thread of that class */
	static <T extends Thread> T find(Class<T> type) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (type.isInstance(t) && t.isAlive())
				return type.cast(t);
		return null;
	}

	/** The thread that waits inside that method */
	static Thread waitingIn(String method) throws InterruptedException {
		Thread[] found = new Thread[1];
		await(() -> {
			Thread.getAllStackTraces().forEach((t, stack) -> {
				for (StackTraceElement e : stack)
					if (e.getMethodName().equals(method) && t.getState() == Thread.State.WAITING)
						found[0] = t;
			});
			return found[0] != null;
		});
		return found[0];
	}

	/** The computer's end of the Bluetooth link */
	static final class Computer {
		final PrintWriter out;
		final BufferedReader in;

		Computer(BluetoothSocket socket) {
			out = new PrintWriter(new OutputStreamWriter(shadowOf(socket).getInputStreamFeeder(), StandardCharsets.UTF_8));
			in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.UTF_8));
		}

		void send(String line) {
			out.write(line + "\r\n");
			out.flush();
		}

		String read() throws Exception {
			await(() -> {
				try {
					return in.ready();
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				}
			});
			return in.readLine();
		}
	}

	/** A tap on the logo, then the computer connects */
	static Computer connect(Synchronization sync) throws Exception {
		sync.findViewById(R.id.refreshBlue).performClick();
		return accept(sync);
	}

	/** The computer connects to the socket AcceptThread listens on */
	static Computer accept(Synchronization sync) throws Exception {
		AcceptThread accept = find(AcceptThread.class);
		assertNotNull(accept);
		await(() -> ReflectionHelpers.getField(accept, "mmServerSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"));
		Computer computer = new Computer(socket);
		await(() -> sync.getSocketSaved() != null && AcceptThread.getFirst() == 1);
		return computer;
	}

	/**
	 * Ends what connect started: the computer says EndOfConnection to SendThread, and ReceiveThread,
	 * which loops for ever, stops on its next message once no socket is left.
	 */
	static void disconnect(Synchronization sync, Computer computer) throws Exception {
		SendThread send = find(SendThread.class);
		if (send != null) {
			computer.send("Number:SYSTEM/Message: EndOfConnection");
			send.join(10000);
			await(() -> ShadowToast.showedToast(CLOSED));
		}
		ReceiveThread receive = find(ReceiveThread.class);
		if (receive != null) {
			receive.setUncaughtExceptionHandler((t, e) -> { });
			AcceptThread.setFirst(1);
			sync.setSocketSaved(null);
			sync.setNewIdSMS(sync.getNewIdSMS() + 1);
			receive.join(10000);
		}
		AcceptThread.setFirst(0);
	}

	/** An SMS-DELIVER PDU from that number: 8-bit data to port 10012, or a UCS-2 text */
	static byte[] pdu(String from, byte[] data, boolean toPort) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no SMSC
		out.write(toPort ? 0x44 : 0x04); // SMS-DELIVER, with a user data header for the port
		String digits = from.replace("+", "");
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		out.write(0); // protocol
		out.write(toPort ? 0x04 : 0x08); // 8-bit data, or UCS-2
		out.write(new byte[] {0x52, 0x21, 0x71, 0x21, 0, 0, 0}, 0, 7); // 2025-12-17 12:00:00
		byte[] header = toPort ? new byte[] {6, 5, 4, 0x27, 0x1C, 0x27, 0x1C} : new byte[0];
		out.write(header.length + data.length);
		out.write(header, 0, header.length);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** Another phone's data SMS, delivered as Android does: a new DATAReceiver for each */
	static void receiveData(String from, byte[] data) {
		Intent intent = new Intent("android.intent.action.DATA_SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu(from, data, true)});
		intent.putExtra("format", "3gpp");
		new DATAReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	/** Another phone's public key, in the parts that DATAReceiver sends for "Ask for public key" */
	static void receiveKey(String from, byte[] key) {
		receiveData(from, ("#@1@#" + key.length).getBytes());
		receiveKeyParts(from, key);
	}

	/** The parts and the end of a key whose start was sent */
	static void receiveKeyParts(String from, byte[] key) {
		for (int start = 0; start < key.length; start += 122) {
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			part.write('#'); part.write('@'); part.write('2'); part.write('@'); part.write('#');
			part.write(key, start, Math.min(122, key.length - start));
			receiveData(from, part.toByteArray());
		}
		receiveData(from, "#@3@#".getBytes());
	}

	/** The next data SMS the phone sends */
	static ShadowSmsManager.DataMessageParams nextData() throws InterruptedException {
		ShadowSmsManager.DataMessageParams sent = Sms.data.poll(10, TimeUnit.SECONDS);
		assertNotNull("no data SMS sent", sent);
		return sent;
	}

	/** Records every SMS sent, where ShadowSmsManager keeps the last one */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		static final BlockingQueue<TextSmsParams> texts = new LinkedBlockingQueue<>();
		static final BlockingQueue<DataMessageParams> data = new LinkedBlockingQueue<>();

		@Implementation
		@Override
		protected void sendTextMessage(String destinationAddress, String scAddress, String text,
				PendingIntent sentIntent, PendingIntent deliveryIntent) {
			super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
			texts.add(getLastSentTextMessageParams());
		}

		@Implementation
		@Override
		protected void sendDataMessage(String destinationAddress, String scAddress, short destinationPort,
				byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent) {
			super.sendDataMessage(destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent);
			Sms.data.add(getLastSentDataMessageParams());
		}
	}

	/** A provider of the rows a test puts behind contacts or SMS */
	public static class Rows extends ContentProvider {
		static String[] columns;
		static Object[][] rows;

		static void serve(String authority, String[] columns, Object[]... rows) {
			Rows.columns = columns;
			Rows.rows = rows;
			Robolectric.setupContentProvider(Rows.class, authority);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] row : rows)
				cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
