/*
 * Handles incoming SMS broadcasts by joining the PDU parts into one body, normalising the sender
 * number, and storing both on the Synchronization activity. Each stored SMS advances the
 * activity's id counter, which is what lets ReceiveThread see there is a new message to forward.
 * The received text is also written into the on-screen received-message view.
 */
package mu.zz.bmsapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.TextView;

public class SMSReceiver extends BroadcastReceiver
{
  private final String ACTION_RECEIVE_SMS = "android.provider.Telephony.SMS_RECEIVED";
  String messageBody = "";
  String phoneNumber = "";
  Synchronization main;

  public SMSReceiver(Synchronization main)
  {
    this.main = main;
  }

  public void onReceive(Context context, Intent intent)
  {
    if (intent.getAction().equals(ACTION_RECEIVE_SMS)) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        Object[] pdus = (Object[])bundle.get("pdus");
        SmsMessage[] messages = new SmsMessage[pdus.length];
        // The receiver object outlives one broadcast and the loop appends, so the body must be
        // cleared first.
        this.messageBody = "";

        for (int i = 0; i < pdus.length; i++) {
          messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

          this.messageBody += messages[i].getMessageBody();
          System.out.println(this.messageBody);
        }

        // The sender number comes from the first part only.
        this.phoneNumber = messages[0].getDisplayOriginatingAddress();

        // turn international prefixes into a local leading 0 and drop spaces
        this.phoneNumber = this.phoneNumber.replaceAll("\\+44", "0");
        // Worked case: "+33 6 12 34 56 78" becomes "0 6 12 34 56 78", then "0612345678" after the
        // spaces are removed.
        this.phoneNumber = this.phoneNumber.replaceAll("\\+33", "0");
        this.phoneNumber = this.phoneNumber.replaceAll("\\s", "");
        Log.e("MESSAGE", this.phoneNumber + " " + this.messageBody);

        if (messages.length > -1) {
          this.main.setReceivedSender(this.phoneNumber);
          this.main.setReceivedMessage(this.messageBody);
          // The counter wraps within 0 to 9, e.g. 9 becomes 0; ReceiveThread only checks that it
          // differs from the last id it sent.
          this.main.setNewIdSMS((this.main.getNewIdSMS() + 1) % 10);

          final TextView mes = (TextView)this.main.findViewById(R.id.tvReceivedMessage);

          this.main.runOnUiThread(new Runnable()
          {
            public void run() {
              mes.setText("To: " + SMSReceiver.this.phoneNumber + "\nMessage:  " + SMSReceiver.this.messageBody);
            }
          });
        }
      }
    }
  }
}
