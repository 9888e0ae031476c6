/*
 * Creates the SQLite table that pairs each contact with a key blob. SQLiteOpenHelper calls
 * onCreate when the database file is first created and onUpgrade when the version passed in is
 * higher than the stored one.
 */
package mu.zz.bmsapplication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/** Class which creates the table of the keys database */
public class BddSQL extends SQLiteOpenHelper {

	/**
	 * contact is UNIQUE, so a second row for the same contact is rejected rather than stored
	 * twice.
	 */
	private static final String CREATE_BDD = "CREATE TABLE table_key (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "contact TEXT NOT NULL UNIQUE, key BLOB NOT NULL);";

	public BddSQL(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BDD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping instead of migrating means a version change loses every stored key.
		db.execSQL("DROP TABLE table_key;");
		onCreate(db);
	}
}
