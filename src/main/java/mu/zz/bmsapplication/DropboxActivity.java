/*
 * Exports or imports the local keylist.db database through a Dropbox account using the Dropbox
 * Sync API. A button press stores the wanted operation in choice. The operation runs at once if an
 * account is already linked, otherwise after a successful link in onActivityResult, and it is also
 * checked again in onResume. Export AES-encrypts the database to a sibling file and writes that
 * file as keylist.db in the Dropbox root. Import downloads that file to a local copy and decrypts
 * it over keylist.db. Both operations reset choice to 0 first, so the later onResume call does not
 * repeat them.
 */
package mu.zz.bmsapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/** Class which gives the ability to export and import database on Dropbox */
public class DropboxActivity extends Activity {

    /** Your Dropbox App's app key and app secret. */
    private static final String appKey = "YOUR_APP_KEY";
    private static final String appSecret = "YOUR_APP_SECRET";

    /**
     * Request code that identifies the link result in onActivityResult.
     */
    private static final int REQUEST_LINK_TO_DBX = 0;

    private DbxAccountManager mDbxAcctMgr;

    private TextView mTestOutput;

    /**
     * 0 means nothing is pending, 1 export, 2 import.
     */
    private int choice=0;
    
    private Button mLinkExport;
    private Button mLinkImport;

    /** Create the client */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox);

        mTestOutput = (TextView) findViewById(R.id.test_output);
        
        /* Button to choose EXPORT */
        mLinkExport = (Button) findViewById(R.id.link_export);
        mLinkExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                choice = 1;
            	onClickLinkToDropbox();
            }
        });
        
        /* Button to choose IMPORT */
        mLinkImport = (Button) findViewById(R.id.link_import);
        mLinkImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	choice = 2;
            	onClickLinkToDropbox();
            }
        });

        mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), appKey, appSecret);
        
    }

    /** Run the chosen export/import when we return to the app. */
    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on the first start, when choice is 0 and nothing happens.
        if (mDbxAcctMgr.hasLinkedAccount()) {
        	if(choice == 1)
        		doDropboxExport();
        	else if(choice == 2)
        		doDropboxImport();
        }
    }

    /** Export from/Import to Dropbox connection.
      * If no account is linked yet, the link is started first and the
      * result is handled in onActivityResult().
      */
    private void onClickLinkToDropbox() {
        if (!mDbxAcctMgr.hasLinkedAccount()) {
            // Starts the link flow, whose result comes back to onActivityResult with
            // REQUEST_LINK_TO_DBX.
            mDbxAcctMgr.startLink(this, REQUEST_LINK_TO_DBX);
        } else {
        	if(choice == 1)
        		doDropboxExport();
        	else if(choice == 2)
        		doDropboxImport();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LINK_TO_DBX) {
            if (resultCode == Activity.RESULT_OK) {
            	if(choice == 1)
            		doDropboxExport();
            	else if(choice == 2)
            		doDropboxImport();
            } else {
                mTestOutput.setText("Link to Dropbox failed or was cancelled.");
            }
        } else {
            // Results for any other request code go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
      * Export to Dropbox DB
      */
	private void doDropboxExport() {
    	// Cleared before any work, so onResume right after a link result finds 0 and does not
    	// export a second time.
    	choice = 0;
        try {
        	
            // The remote name stays keylist.db even though the uploaded bytes are the encrypted
            // copy.
            DbxPath dbxPath = new DbxPath(DbxPath.ROOT, "keylist.db");
            
            // Encrypt file
            String src = getDatabasePath("keylist.db").getPath();
            String srcEncrypted = getDatabasePath("keylistEncrypted.db").getPath();
            
			// The password here must be the same string that MyAES.decrypt receives at import, or
			// the imported file cannot be decrypted.
			MyAES.encrypt("AES_KEY_16_BYTES", src, srcEncrypted);
			
            
            // Create DbxFileSystem for synchronized file access.
            DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());

            // The only choice here is between creating the remote file and opening it; both
            // branches then write the same encrypted bytes.
            if (!dbxFs.exists(dbxPath)) {
                DbxFile testFile = dbxFs.create(dbxPath);
                try {
                	FileOutputStream dbxStream = testFile.getWriteStream();
		           	File srcFile = new File(srcEncrypted);
					FileInputStream srcStream = new FileInputStream(srcFile);
					FileUtils.copyFile(srcStream, dbxStream);
                } finally {
                    // Closed in finally so that the DbxFile is released even when the copy throws.
                    testFile.close();
                }
            } else {
                DbxFile testFile = dbxFs.open(dbxPath);
                try {
                	FileOutputStream dbxStream = testFile.getWriteStream();
		           	File srcFile = new File(srcEncrypted);
					FileInputStream srcStream = new FileInputStream(srcFile);
					FileUtils.copyFile(srcStream, dbxStream);
                } finally {
                    testFile.close();
                }
            }

            mTestOutput.setText("*************************\n Exportation completed\n*************************");

        } catch (IOException e) {
            // Only an IOException is reported on screen; the crypto exceptions below only print a
            // stack trace and leave the text as it was.
            mTestOutput.setText("Exportation failed: " + e);
        } catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Import from Dropbox DB
     */
    private void doDropboxImport() {
    	choice = 0;
        try {
            // Create Dropbox file
            DbxPath dbxPath = new DbxPath(DbxPath.ROOT, "keylist.db");
            
            // Create encrypted local file
            String dst = getDatabasePath("keylist.db").getPath();
            // Despite its name, this file holds the downloaded, still-encrypted bytes until
            // decrypt turns them into keylist.db.
            String dstEncrypted = getDatabasePath("keylistDecrypted.db").getPath();

            
            // Create DbxFileSystem for synchronized file access.
            DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
            
            // If the path is neither a file nor a folder, for example when nothing was ever
            // exported, the method ends without any output.
            if (dbxFs.isFile(dbxPath)) {
                DbxFile testFile = dbxFs.open(dbxPath);
                try {
	                FileInputStream dbxStream = testFile.getReadStream();
	                File dstFile = new File(dstEncrypted);
	                FileOutputStream dstStream = new FileOutputStream(dstFile);
	                FileUtils.copyFile(dbxStream, dstStream);
                } finally {
                    testFile.close();
                }
                // only a whole copy replaces the database
                try {
    			    // An IOException during the download goes to the outer catch and skips this
    			    // step. decrypt deletes the current keylist.db before it writes the decrypted
    			    // one.
    			    MyAES.decrypt("AES_KEY_16_BYTES", dstEncrypted, dst);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                }
                mTestOutput.setText("*************************\n Importation completed\n*************************");
            } else if (dbxFs.isFolder(dbxPath)) {
                mTestOutput.append("'" + dbxPath.toString() + "' is a folder.\n");
            }
        } catch (IOException e) {
            mTestOutput.setText("Dropbox test failed: " + e);
        }
    }
}
