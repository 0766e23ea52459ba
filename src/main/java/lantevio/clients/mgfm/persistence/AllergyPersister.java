/*
 * Keeps allergy rows in the allergies table of the "mgfm" SQLite database and counts how
 * ingredients and relative links relate to an allergy. One instance is kept in a static field and
 * built by the first getInstance(Context) call. Each method takes the writable database from the
 * helper, and each write runs in its own transaction. getIngredients collects ingredient ids here,
 * then loads each row through a separate ingredient Persister.
 */
package lantevio.clients.mgfm.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import lantevio.clients.mgfm.models.Allergy;
import lantevio.clients.mgfm.models.Ingredient;

public class AllergyPersister implements Persister<Allergy> {

	/**
	 * Column positions in the "select _id,name" queries; readAll reads by these indexes rather
	 * than by column name.
	 */
	public static final int ALLERGY_ID = 0;
	public static final int ALLERGY_NAME = 1;

	/**
	 * Set by the first successful getInstance(Context) and reused after that; a Context passed to
	 * later calls is ignored.
	 */
	private static AllergyPersister persister = null;

	private SQLiteOpenHelper helper;

	private SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}

	private AllergyPersister(Context context) {
		this(new GlutenFreeSQLiteOpenHelper(context));
	}

	private AllergyPersister(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public static AllergyPersister getInstance(Context context) {
		if (persister == null) {
			if (context == null) {
				throw new RuntimeException("You have to provide a context;");
			}
			persister = new AllergyPersister(context);
		}
		return persister;
	}

	// Only works once an instance has been created with a context.
	public static AllergyPersister getInstance() {
		return getInstance(null);
	}

	@Override
	public void create(Allergy model) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		// The caller supplies the primary key. If that id already exists, SQLiteDatabase.insert
		// reports the failure by returning -1 instead of throwing.
		values.put("_id", model.getId());
		values.put("name", model.getName());

		database.beginTransaction();
		database.insert("allergies", null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	@Override
	public Allergy read(long id) {
		SQLiteDatabase database = getDatabase();
		Allergy returnValue = null;

		Cursor cursor = database.rawQuery("select _id,name from allergies where _id=? limit 1;", new String[] {
			String.valueOf(id)
		});
		// With no matching row, getCount is 0 and null is returned.
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			returnValue = new Allergy(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor
			    .getColumnIndex("name")), null, this);
		}
		cursor.close();

		return returnValue;
	}

	@Override
	public List<Allergy> readAll() {
		SQLiteDatabase database = getDatabase();
		Cursor cursor = database.rawQuery("select _id,name from allergies;", new String[] {});
		List<Allergy> values = new ArrayList<Allergy>(cursor.getCount());

		try {
			// The ALLERGY_* indexes depend on _id and name being selected in that order; an empty
			// table gives an empty list.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				values.add(new Allergy(cursor.getLong(ALLERGY_ID), cursor.getString(ALLERGY_NAME), null, this));
			}
		} finally {
			cursor.close();
		}

		return values;
	}

	@Override
	public void delete(Allergy model) {
		SQLiteDatabase database = getDatabase();
		database.beginTransaction();
		database.delete("allergies", "_id=?", new String[] {
			String.valueOf(model.getId())
		});
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void deleteAll() {
		SQLiteDatabase database = getDatabase();
		database.beginTransaction();
		database.delete("allergies", "1=1", null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	@Override
	public Allergy update(Allergy allergy) {
		// Deletes the row and inserts it again under the same id, in two separate transactions.
		delete(allergy);
		create(allergy);
		return allergy;
	}

	@Override
	public void close() {
	}

	public int totalAllergyCount(long allergy_id) {
		SQLiteDatabase database = getDatabase();
		Cursor c = database.rawQuery("select count(*) from ingredients where allergy_id=?;", new String[] {
			String.valueOf(allergy_id)
		});
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Counts this allergy's ingredients that the relative is linked to; e.g. an allergy with 5
	 * ingredients, 2 of them linked to the relative, gives 2.
	 */
	public int totalAllergicTo(long allergy_id, long relative_id) {
		SQLiteDatabase database = getDatabase();
		Cursor c = database.rawQuery(
		    "select count(*) from ingredients where allergy_id=? and _id in (select ingredient_id from relative_ingredients where relative_id=?);",
		    new String[] {
		        String.valueOf(allergy_id), String.valueOf(relative_id)
		    });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * The returned cursor is already on its first row; the caller owns it and must close it.
	 */
	public Cursor getCursor() {
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor c = database.rawQuery("select * from allergies;", null);
		c.moveToFirst();
		return c;

	}

	public List<Ingredient> getIngredients(Allergy allergy) {
		return getIngredients(allergy, IngredientPersister.getInstance());
	}

	/**
	 * One query fetches the ids, then the given persister does one read per id, so n ingredients
	 * cost n+1 queries.
	 */
	public List<Ingredient> getIngredients(Allergy allergy, Persister<Ingredient> ingredientPersister) {
		SQLiteDatabase database = getDatabase();
		Cursor cursor = database.rawQuery("select _id from ingredients where allergy_id=?", new String[] {
			String.valueOf(allergy.getId())
		});
		cursor.moveToFirst();
		List<Ingredient> ingredients = new ArrayList<Ingredient>(cursor.getCount());
		while (!cursor.isAfterLast()) {
			ingredients.add(ingredientPersister.read(cursor.getLong(0)));
			cursor.moveToNext();
		}

		cursor.close();
		return ingredients;
	}
}
