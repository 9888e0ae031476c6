/*
 * Waits on a Bluetooth RFCOMM server socket for one incoming connection and, once it has one,
 * hands the connected socket to the shared Synchronization activity. It then updates the
 * connection widgets on the UI thread, closes the listening socket, starts a SendThread and posts
 * a "ConnectionDone" system message. The static first flag lets other code see that a connection
 * was made. Any failure closes the listening socket and ends the thread without starting
 * SendThread.
 */
package mu.zz.bmsapplication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

/** Class which attempts to accept an incoming connection */
class AcceptThread extends Thread {

	private String MY_UUID = "30fa7085-2927-4f90-8da7-b9a86c398373";
	
	private BluetoothServerSocket mmServerSocket;

	/**
	 * Volatile because the UI thread writes it (set to 1 inside the Runnable below) while other
	 * threads read it through getFirst().
	 */
	private static volatile int first = 0;
	
	/** Main static activity */
	private final Synchronization main;

	
	/** Default constructor */
	public AcceptThread(Synchronization main) 
	{
		this.main = main;
	}

	/** Listening the connection */
	public void run() 
	{
		final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

		BluetoothSocket socket = null;
		try 
		{ // Establishing the connection
			Log.d("TAG", ".....Initializing RFCOMM SERVER....");
			
			// A connecting client must use this same UUID to reach this service record.
			mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("ServeurBluetooth",UUID.fromString(MY_UUID));

			// Blocks until a single client connects.
			socket = mmServerSocket.accept();
			
			main.setSocketSaved(socket);
			
			// Prompt the message
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					TextView tvBlueState =(TextView)main.findViewById(R.id.tvBlueState);
					Button refreshBlue = (Button)main.findViewById(R.id.refreshBlue);

					tvBlueState.setText("State: Connection established.");
					first=1;
					
					refreshBlue.setBackgroundResource(R.drawable.logoblue);
					refreshBlue.setEnabled(false);
					
					main.shakeStop();
				}
			});
			
			Log.d("TAG", "Closing Server Socket.....");
			// Only the listening socket is closed, so no further clients are accepted; the
			// accepted socket stays open for the sender.
			mmServerSocket.close();
		} 
		catch (Exception e) 
		{ // If fail: free the channel, no computer to read
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e2) {
			}
			// Returning here means SendThread is never started.
			return;
		}
		
		
			SendThread sendSMS = new SendThread(main);
			sendSMS.start();
			
			main.setReceivedSender("SYSTEM");
			main.setReceivedMessage("ConnectionDone");
			// The message id wraps 0 to 9, so 9 becomes 0.
			main.setNewIdSMS((main.getNewIdSMS() + 1)%10);
	}
	
	/** Getter of firstConnection **/
	public static int getFirst() 
	{
		return first;
	}
	
	/** Setter of firstConnection **/
	public static void setFirst(int nb) 
	{
		first = nb;
	}
	
}
