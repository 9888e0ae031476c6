package mu.zz.bmsapplication;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/** Class which manages the database */
public class CreateBdd {
	
    /* Database infos */
    
    private static final int VERSION_BDD = 1;
    private static final String NOM_BDD = "keylist.db";
    private static final String TABLE_KEY = "table_key";
    private static final String COL_ID = "ID";
    private static final String COL_CONTACT = "contact";
    private static final int NUM_COL_CONTACT = 1;
    private static final String COL_KEY = "key";
    private static final int NUM_COL_KEY = 2;

    /* Variable for Database */
    private SQLiteDatabase bdd;
    private BddSQL maBaseSQLite = null;

    /** Default constructor of CreateBdd object 
	 * @param context 
	 */
	public CreateBdd(Context context){
        // Create/open database when creating CreateBdd object
    	maBaseSQLite = new BddSQL(context, NOM_BDD, null, VERSION_BDD);
        open();
        
        try
        {
        // Generate your keys (Public and private)
        MyRSA rsa = new MyRSA();
	        
        rsa.generateKeyPair();
    	byte[] generatedPublic = rsa.getPublicKeyInBytes();
    	byte[] generatedPrivate = rsa.getPrivateKeyInBytes();
				
        // Saving your keys
        insertContact("myPublicKey",generatedPublic);
        insertContact("myPrivateKey",generatedPrivate);
        
        // Prompt Dialog
        new AlertDialog.Builder(Synchronization.getMain())
        .setTitle("Welcome to BMS")
        .setMessage("This us your first using !\n\nIf you want to connect a computer:\n1- Make sure your phone and your computer are paired.\n2- Put your phone visible clicking the logo on \"Synchro\" at the bottom.")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();
        }
        catch(SQLiteException e)
        {
        	Log.e("Info", "BDD already created");
        }
        
        close();
    }

    /** Open the database */
    public void open(){
        // Open database in writing mode
        bdd = maBaseSQLite.getWritableDatabase();
    }
    /** Close the database */
    public void close(){
        // Close connection
        bdd.close();
    }

    /** Getter of your database file */
    public SQLiteDatabase getBDD(){
        return bdd;
    }

    /** Insert a new contact in database 
	 * @param number : Contact owner's number
	 * @param publicKey : Contact owner's public key
	 * @return long containing the success of request
     */
    public long insertContact(String number, byte[] publicKey){
        // Create a map which will be the element to add
    	ContentValues values = new ContentValues();
        // Put contact
        values.put(COL_CONTACT, number);
        // Put key
        values.put(COL_KEY, publicKey);
        // Send all element in the map to the database
        return bdd.insertOrThrow(TABLE_KEY, null, values);
    }

    /** Update a contact in database 
	 * @param ID : Updated contact owner's ID
	 * @param number : Updated contact owner's number
	 * @param publicKey : Updated contact owner's public key
	 * @return int containing the number of updated rows
     */
    public int updateContact(int ID, String number, byte[] publicKey){
    	ContentValues values = new ContentValues();
        values.put(COL_ID, ID);
    	// Put contact
        values.put(COL_CONTACT, number);
        // Put key
        values.put(COL_KEY, publicKey);
        return bdd.update(TABLE_KEY, values, COL_ID + " = " +ID, null);
    }

    /** Remove a contact in database 
	 * @param id : Removed contact owner's ID
	 * 
	 * @return int containing the number of removed rows
     */
    public int removeContactWithID(int id){
    	return bdd.delete(TABLE_KEY, COL_ID + " = " +id, null);
    }

    /** Return a contact contained in database 
	 * @param number : Searched contact owner's number
	 * 
	 * @return the Searched contact 
     */
    public byte[] getKeyWithNumber(String number){
        // Recover a Cursor (all absolutly row which match with the request)
        // To recover key with number
        Cursor c = bdd.query(TABLE_KEY, new String[] {COL_ID, COL_CONTACT, COL_KEY}, COL_CONTACT + " LIKE ?", new String[] {String.valueOf(number)}, null, null, null);
        return cursorToKey(c);
    }

    /** Give all the contact inside the database and give them to the UI 
	 * @return String representing all the contacts of the database
     */
    public String afficherBDD(){

        Cursor c = null;

        String resultat = "";

        // Recover a Cursor with all the rows
        c = bdd.query(TABLE_KEY, new String[] {COL_ID, COL_CONTACT, COL_KEY}, null, null, null, null, null);

        // If nothing found
        if (c.getCount() == 0){
            c.close();
            return null;
        }else{
            // Verify if it's empty
            if (c.getCount() > 0){

                String nbrKeysString = Integer.toString(c.getCount());
                Log.e("Count", nbrKeysString);

                // and add the contacts in the string
                while (c.moveToNext()){


                    // CONTACT
                    resultat += c.getString(NUM_COL_CONTACT) + " ";

                    // KEY
                    String keyString = new String(c.getBlob(NUM_COL_KEY));
                    resultat += keyString + "\n";
                }

            }

            // Don t forget to close the cursor after using
            c.close();

            return resultat;
        }
    }

    /** Return a contact from the cursor 
	 * @param c : Cursor which manage row in database
	 * 
	 * @return a specified contact 
     */
    private byte[] cursorToKey(Cursor c){
        // If no element
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        // otherwise take the first element
        c.moveToFirst();
        byte[] key = c.getBlob(NUM_COL_KEY);
        // close cursor
        c.close();
        // return contact
        return key;
    }

}
