package mu.zz.bmsapplication;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.io.PrintWriter;

/** "Synchro" tab: the link with the computer */
public class Synchronization extends Activity {

	/** The running activity, used by the threads and the receivers */
	private static Synchronization main;

	private CreateBdd contactKeyBdd;
	private Button refreshBlue;

	/* Shared with the Bluetooth threads */
	private volatile BluetoothSocket socketSaved;
	private volatile String receivedSender = "";
	private volatile String receivedMessage = "";
	private volatile int newIdSMS = 0;
	private volatile int oldIdSMS = 0;
	private final Object lock = new Object();
	private String contactList = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.activity_synchronization);

		// Keys database (created with your keys at the first start), your keys for DATAReceiver
		contactKeyBdd = new CreateBdd(this);
		contactKeyBdd.open();
		DATAReceiver.setMyPrivateKey(contactKeyBdd.getKeyWithNumber("myPrivateKey"));
		DATAReceiver.setMyPublicKey(contactKeyBdd.getKeyWithNumber("myPublicKey"));
		contactKeyBdd.close();

		registerReceiver(new SMSReceiver(this), new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		// The logo makes the phone visible and waits for the computer
		refreshBlue = (Button) findViewById(R.id.refreshBlue);
		refreshBlue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
				((TextView) findViewById(R.id.tvBlueState)).setText("State: Waiting for the computer...");
				refreshBlue.startAnimation(AnimationUtils.loadAnimation(Synchronization.this, R.layout.anim_rotation));

				new AcceptThread(Synchronization.this).start();
				new ReceiveThread(Synchronization.this).start();
			}
		});
	}

	/** Stop the rotation of the logo */
	public void shakeStop() {
		refreshBlue.clearAnimation();
	}

	/** Send a plain SMS */
	public void sendSMS(String number, String message) {
		SmsManager.getDefault().sendTextMessage(number, null, message, null, null);
	}

	/** Send the phone's contacts to the computer, then wait for ContactList_Received */
	public void collectContactList(PrintWriter pWriter) {
		contactList = sendRows(pWriter, Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, 1);
	}

	/** Send the SMS of the inbox to the computer, then wait for InboxMessage_Received */
	public void collectInboxMessage(PrintWriter pWriter) {
		sendRows(pWriter, Uri.parse("content://sms/inbox"), new String[] {"address", "body"}, 2);
	}

	/** One line per row: first column@999@second column@999@type; the lock is held until the computer answers */
	private String sendRows(PrintWriter pWriter, Uri uri, String[] columns, int type) {
		String rows = "";
		synchronized (lock) {
			Cursor c = getContentResolver().query(uri, columns, null, null, null);
			while (c.moveToNext()) {
				String line = c.getString(0) + "@999@" + c.getString(1) + "@999@" + type + "\r\n";
				rows += line;
				pWriter.write(line);
			}
			c.close();
			pWriter.flush();
			try {
				lock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return rows;
	}

	/** Getters/Setters **/
	public static Synchronization getMain() {
		return main;
	}

	public CreateBdd getContactKeyBdd() {
		return contactKeyBdd;
	}

	public Object getLock() {
		return lock;
	}

	public String getContactList() {
		return contactList;
	}

	public BluetoothSocket getSocketSaved() {
		return socketSaved;
	}

	public void setSocketSaved(BluetoothSocket socketSaved) {
		this.socketSaved = socketSaved;
	}

	public String getReceivedSender() {
		return receivedSender;
	}

	public void setReceivedSender(String receivedSender) {
		this.receivedSender = receivedSender;
	}

	public String getReceivedMessage() {
		return receivedMessage;
	}

	public void setReceivedMessage(String receivedMessage) {
		this.receivedMessage = receivedMessage;
	}

	public int getNewIdSMS() {
		return newIdSMS;
	}

	public void setNewIdSMS(int newIdSMS) {
		this.newIdSMS = newIdSMS;
	}

	public int getOldIdSMS() {
		return oldIdSMS;
	}

	public void setOldIdSMS(int oldIdSMS) {
		this.oldIdSMS = oldIdSMS;
	}
}
