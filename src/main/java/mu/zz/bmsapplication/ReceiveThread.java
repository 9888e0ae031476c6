/*
 * Forwards each SMS that SMSReceiver stored on the shared Synchronization activity to the
 * connected socket peer and shows it on screen. It busy-polls the activity's new and old SMS ids,
 * and sends only while AcceptThread.getFirst() returns 1.
 */
package mu.zz.bmsapplication;

import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class ReceiveThread extends Thread {
    private final Synchronization main;

    public ReceiveThread(Synchronization main) {
        this.main = main;
    }

    public void run() {
        while (true) {
            // The loop never sleeps; an SMS counts as pending whenever the two ids differ.
            if (this.main.getNewIdSMS() == this.main.getOldIdSMS() || AcceptThread.getFirst() != 1) continue;
            // The id is copied before the stream is fetched, so the SMS counts as handled even if
            // that fetch fails and the loop continues.
            this.main.setOldIdSMS(this.main.getNewIdSMS());
            OutputStream tmpOut = null;
            try {
                tmpOut = this.main.getSocketSaved().getOutputStream();
            }
            catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            DataOutputStream mmOutStream = new DataOutputStream(tmpOut);
            PrintWriter pWriter = new PrintWriter(new OutputStreamWriter(mmOutStream));
            System.out.println("envoi de :" + this.main.getReceivedMessage());
            // Line format is sender, "@999@", body, "@999@", "0", then CRLF, e.g.
            // "0612345678@999@Hi@999@0\r\n".
            pWriter.write(this.main.getReceivedSender() + "@999@" + this.main.getReceivedMessage() + "@999@" + "0" + "\r\n");
            pWriter.flush();
            // Sender "SYSTEM" messages still reach the peer but skip the on-screen update.
            if ("SYSTEM".equals(this.main.getReceivedSender())) continue;
            final TextView mes = (TextView)this.main.findViewById(R.id.tvReceivedMessage);
            this.main.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    mes.setText("From: " + ReceiveThread.this.main.getReceivedSender() + "\nMessage: " + ReceiveThread.this.main.getReceivedMessage());
                }
            });
        }
    }
}
