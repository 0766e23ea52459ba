/*
 * Creates and opens the "mgfm" SQLite database at schema version 1, with four tables: allergies,
 * ingredients that each point at one allergy, relatives, and relative_ingredients, which links
 * relatives to ingredients.
 */
package lantevio.clients.mgfm.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GlutenFreeSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mgfm";

	public GlutenFreeSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS allergies (_id INTEGER PRIMARY KEY,name TEXT)");

		database
		    .execSQL("CREATE TABLE IF NOT EXISTS ingredients (_id INTEGER PRIMARY KEY,name TEXT,severity TEXT,"
		        + "allergy_id INTEGER," + "FOREIGN KEY(allergy_id) REFERENCES allergies(_id))");

		database.execSQL("CREATE TABLE IF NOT EXISTS relatives (_id INTEGER PRIMARY KEY,name TEXT)");

		// UNIQUE with ON CONFLICT IGNORE turns an insert of an already linked relative/ingredient
		// pair into a silent no-op, so repeated link inserts leave one row.
		database.execSQL("CREATE TABLE IF NOT EXISTS relative_ingredients ("
		    + "ingredient_id INTEGER,relative_id INTEGER," + "FOREIGN KEY(ingredient_id) REFERENCES ingredients(_id),"
		    + "FOREIGN KEY(relative_id) REFERENCES relatives(_id)," + "UNIQUE (relative_id,ingredient_id) ON CONFLICT IGNORE)");

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Runs on every open; IF NOT EXISTS stops the index from being created a second time.
		db.execSQL("CREATE INDEX IF NOT EXISTS ingredient_names_idx ON " + "ingredients(name);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}
}
