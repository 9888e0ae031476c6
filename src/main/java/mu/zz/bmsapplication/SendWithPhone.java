/*
 * Lets the user type or pick a phone number and a message, then sends it either as a plain SMS or
 * as encrypted binary data SMS to a fixed port. The send button's handler normalizes the number.
 * For encryption it then loads keys from the contact key store reached through
 * Synchronization.getMain(). If the addressee's public key is missing, a background thread asks
 * for it through SendThread, stores it and then sends. sendEncrypted encrypts the text in chunks
 * with MyRSA, while the contact button and onActivityResult fill the number field from the system
 * contact list.
 */
package mu.zz.bmsapplication;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SendWithPhone extends Activity {

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognize
	 * the picker's answer.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	private String number;
	private String message;
	/**
	 * Destination port for every encrypted data SMS, also handed to SendThread.askForPublicKey
	 * when a key is requested.
	 */
	private short SMS_PORT = 10012;
	/**
	 * Addressee key found by the last encrypted send; null when the store has no entry for the
	 * number.
	 */
	byte[] publicKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_with_phone);


		Button repertoireButton = (Button) findViewById(R.id.vers_repertoire);

		repertoireButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchPicker(v);

			}
		});


		Button sendButton = (Button) findViewById(R.id.send_button);

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				//Sending message when user click on the send button

				CheckBox checkBox = (CheckBox) findViewById(R.id.check_encrypted);
				EditText numEdit = (EditText) findViewById(R.id.numeroManuel);
				number = numEdit.getText().toString();
				//Check the number. Replace +44 and +33 by 0
				number = number.replaceAll("\\+44", "0");
				number = number.replaceAll("\\+33", "0");
				number = number.replaceAll("\\s", ""); //Remove all white spaces
				EditText messEdit = (EditText) findViewById(R.id.message);
				message = messEdit.getText().toString();

				try {
					if (checkBox.isChecked()) { //You want to encrypt your SMS

						//Load your own keys and the addressee's public key
						Synchronization.getMain().getContactKeyBdd().open();

						// The store is opened just for these three reads and closed right after;
						// the own key pair is read with fixed labels passed in place of a phone
						// number.
						DATAReceiver.setMyPrivateKey(Synchronization.getMain().getContactKeyBdd().getKeyWithNumber("myPrivateKey"));
						DATAReceiver.setMyPublicKey(Synchronization.getMain().getContactKeyBdd().getKeyWithNumber("myPublicKey"));
						publicKey = Synchronization.getMain().getContactKeyBdd().getKeyWithNumber(number);
						Synchronization.getMain().getContactKeyBdd().close();

						if (publicKey != null) {
							//There is the Key in the database. Send directly
							Log.i("Info", "Public Key is: " + publicKey);

							sendEncrypted(number, message, publicKey);
							SendThread.insertSentSMS(number, "[Encrypted]\n" + message);

						} else {
							//Ask for the key in a separate thread, for this number and message
							new Thread(new Runnable() {
								// The thread keeps its own final copies, so later clicks that
								// overwrite the activity fields, and the clearing of the input
								// fields, do not change what it sends.
								final String number = SendWithPhone.this.number, message = SendWithPhone.this.message;
								byte[] publicKey;

								@Override
								public void run() {

									// Ask for Public Key.
									Log.i("Info", "Key not found");
									Log.i("Info", "Asking for the public Key...");

									publicKey = SendThread.askForPublicKey(number, message , SMS_PORT);

									// A "noKey" reply means the addressee has no key to give; this
									// code runs off the UI thread, so the toast is posted through
									// the main activity.
									if (new String(publicKey).equals("noKey")) {

										Log.e("INFO", "Wrong public key: " + publicKey);
										Synchronization.getMain().runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(Synchronization.getMain().getApplicationContext(), "The Addressee hasn't downloaded or started BMS application.", Toast.LENGTH_LONG).show();
											}
										});

									} else {



										//Add the addressee to BDD
										Synchronization.getMain().getContactKeyBdd().open();
										// Stores the received key under the normalized number, so
										// the next encrypted send to it takes the direct branch.
										Synchronization.getMain().getContactKeyBdd().insertContact(number, publicKey);
										System.out.println(Synchronization.getMain().getContactKeyBdd().afficherBDD());
										Synchronization.getMain().getContactKeyBdd().close();
										Log.i("Info", "Public Key is: " + publicKey);

										//Sending an encrypted sms
										sendEncrypted(number, message, publicKey);

										SendThread.insertSentSMS(number, "[Encrypted]\n" + message);

									}
								}
							}).start();
						}

					} else { //user wants to send normal message

						// The plain branch records the text without the "[Encrypted]" prefix used
						// by both encrypted paths.
						Synchronization.getMain().sendSMS(number, message);
						System.out.println("SMS sending.." + message);

						SendThread.insertSentSMS(number, message);


						//Show the sent message
						final TextView mes = (TextView) Synchronization.getMain().findViewById(R.id.tvSentMessage);
						// mes belongs to the main activity's layout, not this one, so its text is
						// set through that activity's UI thread.
						Synchronization.getMain().runOnUiThread(new Runnable() {
							public void run() {
								mes.setText("To: " + number + "\nMessage: " + message);
							}
						});
					}

					//Clear the fields after sending SMS
					numEdit.setText("");
					messEdit.setText("");


				} catch (Exception e) {
					// Only exceptions thrown on this thread reach this block; code inside the
					// started thread runs outside it.
					Log.e("Error", "The message can't be sent");
					Toast.makeText(SendWithPhone.this, "The message can't be sent", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

			}
		});
	}


	public void sendEncrypted(final String number, final String message, byte[] publicKey) {
		MyRSA rsa = new MyRSA();
		rsa.setPublicKey(publicKey);

		// Chunk length in characters; each chunk is encrypted separately and sent as its own data
		// SMS.
		int taillMax = 120;
		// Chunk the message into parts of taillMax characters
		int nbLoop = message.length() / taillMax;
		Log.i("Info", "TAILLE TOTAL: " + message.length());

		// Example: a 250 character message gives nbLoop = 2, so this loop sends characters 0–120
		// and 120–240, and the call below sends the remaining 250 % 120 = 10.
		for (int i = 0; i < nbLoop; i++) { 
			byte[] ciphertext = rsa.crypt(message.substring(i * taillMax, i
					* taillMax + taillMax));
			System.out.println("Taille cipher: " + ciphertext.length);

			SmsManager smsManager = SmsManager.getDefault();
			// Null sent and delivery intents mean no delivery confirmation comes back to this
			// method.
			smsManager.sendDataMessage(number, null, SMS_PORT, ciphertext,
					null, null);
		}
		byte[] ciphertext = rsa.crypt(message.substring(nbLoop * taillMax,
				(nbLoop * taillMax) + (message.length() % taillMax)));
		System.out.println("messageCrypt\u00e9:" + new String(ciphertext));

		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendDataMessage(number, null, SMS_PORT, ciphertext, null, null);

		Log.i("Info", "Crypted message sent!");

		//Show the sent message
		final TextView mes = (TextView) Synchronization.getMain().findViewById(R.id.tvSentMessage);
		// Can run on the key request thread, so the display update is posted to the main
		// activity's UI thread.
		Synchronization.getMain().runOnUiThread(new Runnable() {
			public void run() {
				mes.setText("To: "+number+"\nMessage: [Encrypted]\n"+ message);
			}
		});
	}



	/**
	 * Opens the system contact list; the chosen contact returns to onActivityResult under
	 * CONTACT_PICKER_RESULT.
	 */
	public void launchPicker(View view) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String phone = "";

		if (resultCode == RESULT_OK) {
			// Check for the request code, here related to contacts
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:
				Cursor cursor = null;
				try {
					// Get the contact's URI
					Uri result = data.getData();
					Log.v("DEBUG_TAG", "Got a contact result: " + result.toString());

					// The last path segment of the picked contact's URI is its contact id, which
					// selects that contact's rows in the phone table.
					String id = result.getLastPathSegment();
					cursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id},
							null);

					// Retrieve the phone column
					int phoneIdx = cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);


					// Only the first matching phone row is used when the contact has several
					// numbers.
					if (cursor.moveToFirst()) {

						// We now have the current phone number.
						phone = cursor.getString(phoneIdx);
						Log.v("DEBUG_TAG", "Got number: " + phone);
					} else {
						Log.w("DEBUG_TAG", "No results");
					}
				} catch (Exception e) {
					Log.e("DEBUG_TAG", "Failed to Number", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					// Runs on success and failure alike, so the field is always overwritten, with
					// an empty string when no number was read.
					EditText numEdit = (EditText) findViewById(R.id.numeroManuel);
					numEdit.setText(phone);
					if (phone.length() == 0) {
						Toast.makeText(this, "No number found for contact.",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

		} else {
			// A cancelled pick leaves the number field unchanged.
			Log.w("DEBUG_TAG", "Warning: activity result not ok");
		}
	}
}
