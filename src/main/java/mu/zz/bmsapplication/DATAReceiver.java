/*
 * Handles incoming data-SMS broadcasts: the user data of every PDU is joined into message, and its
 * content picks the branch. A plain key request is answered by sending this phone's public key in
 * framed parts: a "#@1@#" header with the key length, "#@2@#" parts and a "#@3@#" end marker. The
 * header branch resets a static buffer and records the sender, the part branch appends to that
 * buffer, and the end branch wakes the thread waiting on SendThread.getWaitKey(). Anything else is
 * RSA-decrypted, written to the inbox, shown in the UI and announced by a notification. The static
 * fields outlive single receiver instances, while message and address begin empty in each new
 * instance.
 */
package mu.zz.bmsapplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.TextView;

/** Class which receive and treat all BMSD Messages */
public class DATAReceiver extends BroadcastReceiver {

    private final String ACTION_RECEIVE_DATA_SMS = "android.intent.action.DATA_SMS_RECEIVED";
    
    /* Data for keys exchange */
    private static byte[] recKeyByte;
    private static String fromAddress="";
    private static byte[] myPrivateKey;
    private static byte[] myPublicKey;

    /* Data of the received message */
    MyRSA rsa = new MyRSA();
    int i = 0;
    String message = "";
    String decryptedMessage = "";
    String address = "";
    
    
    /** Default constructor of DATAReceiver object  */
    public DATAReceiver()
    {
    	// rsa gets whatever myPrivateKey holds right now, so a later setMyPrivateKey call does not
    	// reach an instance that already exists.
    	rsa.setPrivateKey(myPrivateKey);
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent.getAction().equals(ACTION_RECEIVE_DATA_SMS))
		{
            Bundle bundle = intent.getExtras();
        	byte[] data = null;
            if(bundle != null)
            {
                Object[] pdus = (Object[]) bundle.get("pdus");
                
                for(int i2=0; i2<pdus.length; i2++)
                {
                    SmsMessage recMsg = SmsMessage.createFromPdu((byte[])pdus[i2]);
                    
                    // If getUserData throws, data keeps the previous PDU's bytes, or null on the
                    // first PDU.
                    try{
                        data = recMsg.getUserData();
                    }
                    catch(Exception e){}

                	if(data != null)
                		message += new String(data);
                	
                	// Format address
                    address = recMsg.getOriginatingAddress();
                    // Numbers are brought to one form so that they compare equal to fromAddress,
                    // e.g. "+44 12 34" becomes "01234".
                    address = address.replaceAll("\\+44", "0");
                    address = address.replaceAll("\\+33", "0");
                    address = address.replaceAll("\\s", "");
                }

                i++;
                System.out.println("Rec:" + message + " / " + address);
			
                if(message.equals("Ask for public key"))
                {
                    // With a 5-byte prefix, each full part carries 122 key bytes, so a 294-byte
                    // key gives nbLoop = 2 and mod = 50. The parts then hold bytes 0 to 121, then
                    // 122 to 243, and a last part of 5 + 50 bytes holds bytes 244 to 293.
                    int tailleMax = 127;
                    int i, nbLoop, mod;
				
                    // The total key length follows the 5-character marker as decimal text, which
                    // the "#@1@#" branch reads with substring(5).
                    String begin = "#@1@#" + getMyPublicKey().length;
                    String end = "#@3@#";
                    byte[] prefix = "#@2@#".getBytes();
				
                    byte[] messageByte;
				
                    short SMS_PORT = 10012;
			
                    SmsManager smsManager = SmsManager.getDefault();
		        
                    nbLoop = getMyPublicKey().length/(tailleMax-prefix.length);
                    mod = getMyPublicKey().length%(tailleMax-prefix.length);
		        
                    System.out.println("Taille: " + getMyPublicKey().length);
                    System.out.println("NbLOOP: " + nbLoop);

                    // The receiving branches expect this order: the header resets the buffer, the
                    // parts append to it and the end marker wakes the waiter.
                    smsManager.sendDataMessage(address, null, SMS_PORT, begin.getBytes(), null, null);
				
				
                    // When the loop ends, i equals nbLoop, so the remainder part below starts at
                    // offset 122 * nbLoop. When mod is 0, that part carries only the prefix.
                    for(i=0;i<nbLoop;i++)
                    {
                        messageByte = new byte[tailleMax];
                        System.arraycopy(prefix, 0, messageByte, 0, prefix.length);
                        System.arraycopy(getMyPublicKey(), (tailleMax-prefix.length)*i, messageByte, prefix.length, tailleMax-prefix.length);
		        	
                        smsManager.sendDataMessage(address, null, SMS_PORT, messageByte, null, null);
                        Log.i("Info", "Part " + i + " sent!");
                    }
		        
                    // Send the rest of message
                    messageByte = new byte[prefix.length+mod];
                    System.arraycopy(prefix, 0, messageByte, 0, prefix.length);
                    System.arraycopy(getMyPublicKey(), (tailleMax-prefix.length)*i, messageByte, prefix.length, mod);
	        	
                    smsManager.sendDataMessage(address, null, SMS_PORT, messageByte, null, null);
                    Log.i("Info", "Part " + i + " sent!");
		        
                    smsManager.sendDataMessage(address, null, SMS_PORT, end.getBytes(), null, null);
	            
                    Log.i("Info", "Public key sent");
	            
                    return;
                }
                else if(message.startsWith("#@1@#"))
                {
                    // The text after the marker must be decimal digits for parseInt; the value is
                    // only printed.
                    int chainSize = Integer.parseInt(message.substring(5));
		         
                    System.out.println("chainSize:" + chainSize);
		         
                    // Starts a new key with an empty buffer and records its sender, so the parts
                    // and end marker from any other number are ignored.
                    DATAReceiver.setRecKeyByte(new byte[0]);
                    setFromAddress(address);
                    return;
                }
                else if(message.startsWith("#@2@#"))
                {
                    // only the phone that started the key sends its parts
                    if(!address.equals(getFromAddress()))
                        return;
                    byte[] publicKeyReceived;
                    // Takes the payload from data, the last PDU's bytes, and skips the 5-byte
                    // marker. A 55-byte part arriving on a 122-byte buffer gives 172 bytes.
                    publicKeyReceived = new byte[getRecKeyByte().length+data.length-5];
                    System.arraycopy(getRecKeyByte(), 0, publicKeyReceived, 0, getRecKeyByte().length);
                    System.arraycopy(data, 5, publicKeyReceived, getRecKeyByte().length, data.length-5);
	         
                    DATAReceiver.setRecKeyByte(publicKeyReceived);
                    return;
                }
                else if(message.equals("#@3@#"))
                {
                    if(!address.equals(getFromAddress()))
                        return;
                    // notify() needs the monitor of the same object the waiting thread used, and
                    // it wakes only one waiter.
                    synchronized (SendThread.getWaitKey()) {
                        SendThread.getWaitKey().notify();
                    }
				
                    Log.i("Info", "Public key received");
				
                    return;
                }
                else
                {
                    // Decrypts the raw bytes of the last PDU with the private key that was set
                    // when this instance was built.
                    decryptedMessage = rsa.decryptInString(data);
				
                    this.insertReceivedSMS(address, "[Encrypted]\n"+ decryptedMessage);
		        
                    final TextView mes = (TextView)Synchronization.getMain().findViewById(R.id.tvReceivedMessage);
                    Synchronization.getMain().runOnUiThread(new Runnable() {
                        public void run() {
                            mes.setText("To: " + address + "\nMessage: [Encrypted]\n" + decryptedMessage);
                        }
                    });
		        
                    Synchronization.getMain().setReceivedSender(address);
                    Synchronization.getMain().setReceivedMessage(decryptedMessage);
                    // Same 0 to 9 wrapping counter that AcceptThread bumps, used to mark a new
                    // message.
                    Synchronization.getMain().setNewIdSMS((Synchronization.getMain().getNewIdSMS() + 1)%10);
		        
                    createNotification();

                    return;
                }
            }
		}

	}

	 /** Insert a SMS in android phone inbox 
	 * @param address : Address of the sender
	 * @param message : Message sent
	 */
	public void insertReceivedSMS(String address, String message){
		 ContentResolver cv = Synchronization.getMain().getContentResolver();
     	 ContentValues values = new ContentValues();
     	 values.put("address", address);
     	 values.put("body", message);
     	 // Writes a row to the system SMS inbox provider using its address and body columns.
     	 cv.insert(Uri.parse("content://sms/inbox"), values);
	 }
	 	 
	/** Create a notification from the received message */
    @SuppressWarnings("deprecation")
	private final void createNotification(){

        // Notification du système
        NotificationManager mNotification = (NotificationManager)Synchronization.getMain().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent open = new Intent(android.content.Intent.ACTION_VIEW);
        open.setType("vnd.android-dir/mms-sms");
        open.putExtra("address", address);

        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent appel = PendingIntent.getActivity(Synchronization.getMain(),1, open, PendingIntent.FLAG_ONE_SHOT);

        // The fixed id 1234 makes each new message replace the previous notification instead of
        // adding another.
        mNotification.notify(1234,
                new Notification.Builder(Synchronization.getMain())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker("New encrypted message from:"+address+" !")
                .setSmallIcon(R.drawable.logo_selected)
                .setContentTitle(address)
                .setContentText(decryptedMessage)
                .setContentIntent(appel)                
                .getNotification());
    }
    
    /** Getters/Setters **/
	public static byte[] getRecKeyByte() {
		return recKeyByte;
	}

	public static void setRecKeyByte(byte[] recKeyByte) {
		DATAReceiver.recKeyByte = recKeyByte;
	}
	
	public static String getFromAddress() {
		return fromAddress;
	}

	/**
	 * Unlike the other setters this one is an instance method, but it still writes the shared
	 * static field.
	 */
	public void setFromAddress(String fromAddress) {
		DATAReceiver.fromAddress = fromAddress;
	}
	
	public static byte[] getMyPrivateKey() {
		return myPrivateKey;
	}

	public static void setMyPrivateKey(byte[] myPrivateKey) {
		DATAReceiver.myPrivateKey = myPrivateKey;
	}
	
	public static byte[] getMyPublicKey() {
		return myPublicKey;
	}

	public static void setMyPublicKey(byte[] myPublicKey) {
		DATAReceiver.myPublicKey = myPublicKey;
	}
}
