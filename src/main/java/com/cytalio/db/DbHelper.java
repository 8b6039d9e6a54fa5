package com.cytalio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the app's SQLite database, seeding it from a bundled copy in the assets the first time.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "qbot.sqlite";
	
	public DbHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
		// The asset copy runs only when no database file exists yet, so an existing database is
		// never overwritten. It runs in the constructor, before the helper first opens the file,
		// and a failed copy stops here, before the helper would create an empty database instead.
		if (!isDatabaseExists(context) && !importDatabase(context)) {
			throw new IllegalStateException("Could not copy " + DATABASE_NAME + " from the assets");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps this harmless when the copied file already has the markets table.
		String sql = "CREATE TABLE IF NOT EXISTS markets ( " +
			  " id integer primary key, name text, state text, lat numeric, lon numeric, preferred integer " +
			  ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	// Copies the bundled database from the assets into the app's database directory
	private static boolean importDatabase(Context context) {
		// Stays false on any IOException, so true means the whole asset was copied. A partial copy
		// is deleted, so that it does not count as the database on the next start.
		boolean result = false;
		try {
			InputStream in = context.getAssets().open(DATABASE_NAME);
			
			File dbFile = getDatabaseFile(context);
			if (!dbFile.getParentFile().exists()) {
				dbFile.getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(dbFile);
			byte[] buff = new byte[1024];
			int len = 0;
			
			// Only len bytes are written each pass, so a short final read is not padded out to
			// 1024.
			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
			}
			
			out.flush();
			in.close();
			out.close();
			
			result = true;			
		} catch (IOException e) {
			e.printStackTrace();
			getDatabaseFile(context).delete();
		}
		return result;
	}
	
	private static boolean isDatabaseExists(Context context) {
		File dbFile = getDatabaseFile(context);
		return dbFile.exists();
	}
	
	private static File getDatabaseFile(Context context) {
		return context.getDatabasePath(DATABASE_NAME);
	}
}
