/*
 * Opens a named SQLite database at version 1 and, on first creation, makes two tables keyed by
 * gateway address. Gateway rows hold a user name and a two-character auto-login flag, and rdpuser
 * rows hold users. Neither table has a key or unique constraint.
 */
package lanrira.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The client's database: saved gateways with their user and auto-login flag, and the users online per
 * gateway.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes the platform call onUpgrade, which leaves the tables as they are.
	 */
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table gateway(gatewayip varchar(64), username varchar(64), login_auto varchar(2))");
		db.execSQL("create table rdpuser(gatewayip varchar(64), user varchar(64))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
