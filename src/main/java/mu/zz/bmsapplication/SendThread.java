package mu.zz.bmsapplication;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class SendThread extends Thread {
	private static Object waitKey = new Object();

	BufferedReader bReader;
	PrintWriter pWriter;
	private String lineRead = "";
	private String number = "";
	private String message = "";
	short SMS_PORT = 10012;
	boolean alive = true;

	private final Synchronization main;

	public SendThread(Synchronization main) {
		this.main = main;

	}

	public void run() {

		InputStream tmpIn;
		try {
			tmpIn = main.getSocketSaved().getInputStream();
			OutputStream tmpOut;

			tmpOut = main.getSocketSaved().getOutputStream();

			DataInputStream mmInStream = new DataInputStream(tmpIn);
			DataOutputStream mmOutStream = new DataOutputStream(tmpOut);

			pWriter = new PrintWriter(new OutputStreamWriter(mmOutStream, "UTF-8"));
			bReader = new BufferedReader(new InputStreamReader(mmInStream, "UTF-8"));

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		while (alive) {

			if (AcceptThread.getFirst()==1) {
				lineRead = "";

				try {
					lineRead = bReader.readLine();

				} catch (IOException e) {
					lineRead = null;
				}

				// the computer is gone
				if (lineRead == null)
					alive = false;

				if (lineRead != null && !lineRead.isEmpty()) {
					// get number from the string lineRead

					number = lineRead.substring(7, lineRead.indexOf('/'));

					// get the message from the string lineRead

					message = lineRead.substring(lineRead.indexOf('/') + 10);
				
					System.out.println("test:" +  lineRead);
					if (!number.startsWith("SYSTEM")) {
						System.out.println("ENVOI COMME SMS");

						// envoi le message
						main.sendSMS(number, message);
						System.out.println("SMS sending.." + message);

						insertSentSMS(number, message);
						final TextView mes = (TextView) main.findViewById(R.id.tvSentMessage);

						main.runOnUiThread(new Runnable() {
							public void run() {
								mes.setText( "To: " + number + "\nMessage:\n " + message);
							}
						});

					} else {

						// on ne prend que ce qui est apres "SYSTEM"
						number = number.substring(6);

						//////////////////////// ON PRECISE ICI LES MESSAGE DU
						//////////////////////// SYSTEM

						/////////////////////////// ContactList receiver
						if (message.equals("ContactList")) {
							new Thread(new Runnable() {
								public void run() {
									main.collectContactList(pWriter);
								}
							}).start();
							Log.d("TAG", main.getContactList());
						}
						if (message.equals("ContactList_Received")) {

							synchronized (main.getLock()) {
								main.getLock().notify();
							}
						}
						/////////////////////////// ContactList reception//////////////////////////////////

						/////////////////////////// InboxMessage receiver
						if (message.equals("InboxMessage")) {
							new Thread(new Runnable() {
								public void run() {
									main.collectInboxMessage(pWriter);
								}
							}).start();
						}
						if (message.equals("InboxMessage_Received")) {

							synchronized (main.getLock()) {

								main.getLock().notify();
							}
						}
						/////////////////////////// InboxMessage reception///////////////////////////////////

						if (message.startsWith("Secure")) {
							// enlève les 6 premier caractère "secure "
							System.out.println("ENVOI COMME CRYPTE");
							message = message.substring(6);

							// Check if the public key of the other person is in
							// BDD
							byte[] publicKey = null;
							main.getContactKeyBdd().open();
							DATAReceiver.setMyPrivateKey(main.getContactKeyBdd().getKeyWithNumber( "myPrivateKey") );
							DATAReceiver.setMyPublicKey(main.getContactKeyBdd().getKeyWithNumber( "myPublicKey") );							
							publicKey = main.getContactKeyBdd().getKeyWithNumber( number);

							// if yes, crypt
							if (publicKey != null) {
								Log.i("Info", "Public Key is: " + publicKey);
							}
							// if not, ask for the public key
							else {
								Log.i("Info", "Key not found");
								Log.i("Info", "Asking for the public Key...");
								
								//demande une clef publique au correspondant
								publicKey = askForPublicKey( number,  message,
										 SMS_PORT);

								if (!new String(publicKey).equals("noKey"))
									main.getContactKeyBdd().insertContact( number, publicKey);
								System.out.println(main.getContactKeyBdd().afficherBDD());
								Log.i("Info", "Public Key is: " + publicKey);
							}
							main.getContactKeyBdd().close();
							Log.i("TEST3", "TESSSSSSSST");
							Log.i("TEST3", "P:" + new String(publicKey));
							
							if(!new String(publicKey).equals("noKey")){
								// Initialize MyRSA attribute
								MyRSA rsa = new MyRSA();
								rsa.setPublicKey( publicKey);
		
								// on crypt le message avec la clé public reçu plus
								// haut
								byte[] ciphertext = null;
		
								// taille maximum en caractères d'un bloc chiffré
								int taillMax = 120;
		
								int nbLoop = message.length() / taillMax;
		
								Log.i("Info", "TAILLE TOTAL: " + message.length());
		
								for (int i = 0; i < nbLoop; i++) {
									String messageCrypt = message.substring(i * taillMax, i* taillMax+taillMax);
									ciphertext = rsa.crypt(messageCrypt);
									System.out.println("Taille cipher: " + ciphertext.length);
									// envoi d'un sms au numéro troncqué voulu
									SmsManager smsManager = SmsManager.getDefault();
									smsManager.sendDataMessage(number, null, SMS_PORT, ciphertext, null, null);
		
								}
								// les caractères restant
								String messageCrypt = message.substring(nbLoop * taillMax, nbLoop * taillMax + message.length() % taillMax);
								ciphertext = rsa.crypt(messageCrypt);
		
								System.out.println("messageCrypté:" + new String(ciphertext));
		
								// envoi d'un sms au numéro troncqué voulu
								SmsManager smsManager = SmsManager.getDefault();
								
								smsManager.sendDataMessage(number, null, SMS_PORT,
										ciphertext, null, null);
								Log.i("Info", "Crypted message sent!");
		
								// New reading-SMS with encrypted character
								insertSentSMS( number, "[Encrypted]\n" + message);
								//notifiy the user in ui
								final TextView mes = (TextView) main.findViewById(R.id.tvSentMessage);
		
								main.runOnUiThread(new Runnable() {
									public void run() {
										mes.setText( "To: " + number + "\nMessage: [Encrypted]\n" + message);
									}
								});
							}
							else{
								Log.e("INFO", "Wrong public key: "+ publicKey);
								Synchronization.getMain().runOnUiThread(new Runnable()
								{
								public void run()
								{
							        Toast.makeText( Synchronization.getMain().getApplicationContext(), "The Addressee hasn't downloaded or started BMS application.", Toast.LENGTH_LONG).show();
								}
								});
								
							}
						}

						if (message.equals("EndOfConnection")) {
							new Thread(new Runnable() {
								public void run() {
									main.runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													Synchronization.getMain()
															.getApplicationContext(),
															"The connection has been closed.",
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}).start();

							main.runOnUiThread(new Runnable() {
								public void run() {

									Intent i = main.getBaseContext()
											.getPackageManager()
											.getLaunchIntentForPackage(
													main.getBaseContext()
															.getPackageName());
									i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									main.startActivity(i);
								}
							});
							alive = false;
						}

					}

				}
			}
		}
	}

	public static void insertSentSMS(String address, String body) {
		ContentResolver resolver = Synchronization.getMain().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		resolver.insert(Uri.parse("content://sms/sent"), values);
	}

	// Send the string "Ask for public key" to an "other" BMS application in order to retrieve their public key
		public static byte[] askForPublicKey( final String number, String message, short SMS_PORT){
			//Send an ask-for-public-key message
			final String ask = "Ask for public key";
			
			final SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendDataMessage(number, null, SMS_PORT, ask.getBytes(), null, null);
			System.out.println("send ask for key at:"+number);

			// this thread is used as a timer of 20 minutes, if time elapsed, refuse to send the encrypted message
			Thread timeBeforeAnnulation = new Thread(new Runnable()
			{
			public void run(){
			       try {
			    	   System.out.println("AVANT");
		 			    TimeUnit.MINUTES.sleep(20);
		 			   System.out.println("APRES");
					           // Notify the waiting thread that no key has been received
						       synchronized(getWaitKey()) {
								    //sets "noKey" as the public key, so the key-taking method will leave the wait-state
									DATAReceiver.setRecKeyByte("noKey".getBytes());
						          getWaitKey().notify();					        
						    	}
						       smsManager.sendTextMessage(number, null, "This person tried to send you en encrypted SMS. Please download and start the application \"BMS\" if you want to use this service.", null, null);
						       
					        } catch (InterruptedException e) {
				
								e.printStackTrace();
							}
		 			   
		 			}});
			timeBeforeAnnulation.start();
			//wait for a received public key by DATAReceiver
			synchronized(waitKey){
		        try {
		        	waitKey.wait();
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
			}
		       timeBeforeAnnulation.interrupt();
			//get the received key
			byte[] publicKey = DATAReceiver.getRecKeyByte();
			
			return publicKey;
		}

		public static Object getWaitKey() {
			return waitKey;
		}

		public static Object setWaitKey(Object waitKey) {
			SendThread.waitKey = waitKey;
			return waitKey;
		}
}
