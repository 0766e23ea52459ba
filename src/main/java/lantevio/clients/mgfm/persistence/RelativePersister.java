/*
 * Keeps relatives and their links to ingredients in relative_ingredients, and answers allergy
 * questions for a relative by counting those links. One instance is kept in the public static
 * field and built by the first getInstance(Context). Most methods here close the database when
 * they finish; the helper reopens it on the next getWritableDatabase call. Links can be set one
 * ingredient at a time or for every ingredient of an allergy at once. Reading a relative's
 * ingredients goes through the IngredientPersister singleton.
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
import lantevio.clients.mgfm.models.Relative;

public class RelativePersister implements Persister<Relative> {

	public static final int RELATIVE_ID = 0;
	public static final int RELATIVE_NAME = 1;

	/**
	 * Holds the singleton; because it is public, it can be read without calling getInstance.
	 */
	public static RelativePersister persister = null;

	private SQLiteOpenHelper helper;
	private static Persister<Ingredient> ingredientPersister;

	public static RelativePersister getInstance(Context context) {
		if (persister == null) {
			if (context == null) {
				throw new RuntimeException("You have to provide a context;");
			}
			persister = new RelativePersister(context);
		}
		return persister;
	}

	// Only works once an instance has been created with a context.
	public static RelativePersister getInstance() {
		return getInstance(null);
	}

	private RelativePersister(Context context) {
		this(new GlutenFreeSQLiteOpenHelper(context));
	}

	private RelativePersister(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	private SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}

	/**
	 * Adds or removes one link in a single transaction. Adding a pair that is already linked still
	 * leaves one row because of ON CONFLICT IGNORE, and removing a pair that isn't linked changes
	 * nothing.
	 */
	public void setAllergicTo(Relative relative, Ingredient ingredient, boolean isAllergic) {
		SQLiteDatabase database = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("ingredient_id", ingredient.getId());
		values.put("relative_id", relative.getId());

		database.beginTransaction();
		if (isAllergic) {
			database.insert("relative_ingredients", null, values);
		}
		else {
			database.delete("relative_ingredients", "relative_id=? and ingredient_id=?", new String[]{
				String.valueOf(relative.getId()),
				String.valueOf(ingredient.getId())
			});
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		database.close();
	}

	public boolean isAllergicTo(Relative relative, Ingredient ingredient) {
		SQLiteDatabase database = helper.getWritableDatabase();

		Cursor cursor = database.rawQuery(
		    "select count(*) from relative_ingredients where relative_id=? and ingredient_id=?;", new String[] {
		        String.valueOf(relative.getId()), String.valueOf(ingredient.getId())
		    });
		cursor.moveToFirst();

		// The UNIQUE rule on the pair keeps this count at 0 or 1.
		boolean allergic = cursor.getInt(0) > 0;
		cursor.close();
		database.close();

		return allergic;
	}

	/**
	 * True when the relative is linked to at least one ingredient of the allergy; e.g. 1 linked
	 * ingredient out of 5 is enough.
	 */
	public boolean isAllergicTo(Relative relative, Allergy allergy) {
		SQLiteDatabase database = helper.getWritableDatabase();

		Cursor cursor = database
		    .rawQuery(
		        "select count(*) from relative_ingredients where relative_id=? and ingredient_id in (select _id from ingredients where allergy_id=?);",
		        new String[] {
		            String.valueOf(relative.getId()), String.valueOf(allergy.getId())
		        });
		cursor.moveToFirst();

		boolean allergic = cursor.getInt(0) > 0;
		cursor.close();
		database.close();

		return allergic;
	}
	
	/**
	 * Sets the links for every ingredient of the allergy at once and returns the flag it was
	 * given. With true, the insert-select adds one row per ingredient, and ON CONFLICT IGNORE
	 * skips pairs that are already linked. With false, every link between the relative and those
	 * ingredients is removed. The two statements take their bind arguments in different orders.
	 */
	public boolean isAllergicTo(Relative relative, Allergy allergy, boolean isAllergic) {
		SQLiteDatabase database = getDatabase();
		if (isAllergic) {
			database.execSQL(
		        "insert into relative_ingredients (relative_id, ingredient_id) select ?,_id from ingredients where allergy_id=?;",
		        new String[] {
		            String.valueOf(relative.getId()), String.valueOf(allergy.getId())
		        });
		} else {
			database.execSQL(
		        "delete from relative_ingredients where ingredient_id in (select _id from ingredients where allergy_id=?) and relative_id=?;",
		        new String[] {
		            String.valueOf(allergy.getId()), String.valueOf(relative.getId())
		        });
		}
		database.close();
		return isAllergic;
	}

	/**
	 * Each linked ingredient is loaded with a separate read through the IngredientPersister
	 * singleton, which must already exist.
	 */
	public List<Ingredient> getAllergicIngredients(Relative relative) {
		SQLiteDatabase database = helper.getWritableDatabase();

		Cursor cursor = database.rawQuery("select ingredient_id from relative_ingredients where relative_id=?;",
		    new String[] {
			String.valueOf(relative.getId())
		});
		cursor.moveToFirst();
		List<Ingredient> ingredients = new ArrayList<Ingredient>(cursor.getCount());

		while (!cursor.isAfterLast()) {
			ingredients.add(
				IngredientPersister.getInstance().read(cursor.getLong(0)));
			cursor.moveToNext();
		}

		cursor.close();
		database.close();
		return ingredients;
	}

	private Persister<Ingredient> getIngredientPersister() {
		return IngredientPersister.getInstance();
	}

	@Override
	public void create(Relative model) {
		SQLiteDatabase database = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The caller supplies _id, which lets update() insert the row again under the same id.
		values.put("_id", model.getId());
		values.put("name", model.getName());

		database.beginTransaction();
		database.insert("relatives", null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
		database.close();
	}

	@Override
	public Relative read(long id) {
		SQLiteDatabase database = helper.getWritableDatabase();
		Relative returnValue = null;

		Cursor cursor = null;

		try {
			cursor = database.rawQuery("select _id,name from relatives where _id=? limit 1;", new String[] {
				String.valueOf(id)
			});
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				returnValue = new Relative(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor
				    .getColumnIndex("name")), null, this);
			}
		} finally {
			// The finally block closes the cursor even if building the Relative throws; the
			// database is closed after that.
			cursor.close();
		}
		database.close();

		return returnValue;
	}

	@Override
	public List<Relative> readAll() {
		SQLiteDatabase database = getDatabase();
		Cursor cursor = database.rawQuery("select count(*) from relatives;", null);
		cursor.moveToFirst();
		List<Relative> values = new ArrayList<Relative>(cursor.getCount());

		Cursor relatives = database.rawQuery("select _id,name from relatives;", new String[] {});

		for (relatives.moveToFirst(); !relatives.isAfterLast(); relatives.moveToNext()) {
			// RELATIVE_ID and RELATIVE_NAME match the select order of _id and name.
			values.add(new Relative(relatives.getLong(RELATIVE_ID), relatives.getString(RELATIVE_NAME), null, this));
		}

		relatives.close();
		cursor.close();
		database.close();

		return values;
	}

	@Override
	public Cursor getCursor() {
		// The database stays open here because the returned cursor reads from it; the caller must
		// close the cursor.
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor c = database.rawQuery("select * from relatives;", null);
		c.moveToFirst();
		return c;
	}

	@Override
	public void delete(Relative relative) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();

		database.delete("relatives", "_id=?", new String[] {
			String.valueOf(relative.getId())
		});
		// Both deletes run in one transaction, so the relative and its links are removed together.
		database.delete("relative_ingredients", "relative_id=?", new String[] {
			String.valueOf(relative.getId())
		});

		database.setTransactionSuccessful();
		database.endTransaction();
		
		database.close();
	}

	public void deleteAll() {
		SQLiteDatabase database = helper.getWritableDatabase();

		database.beginTransaction();
		database.delete("relatives", "1=1", null);
		database.delete("relative_ingredients", "1=1", null);
		database.setTransactionSuccessful();
		database.endTransaction();

		database.close();
	}

	@Override
	public Relative update(Relative relative) {
		// Only the relative's row is replaced; delete() would also drop its allergy links.
		getDatabase().delete("relatives", "_id=?", new String[] {
			String.valueOf(relative.getId())
		});
		// create() inserts the row again under the same _id, so link rows keyed by that id stay
		// valid.
		create(relative);
		return relative;
	}

	@Override
	public void close() {
	}

	public void open(Context context) {
	}

	/**
	 * Returns a cursor over the relative's linked ingredients and their allergy names, sorted by
	 * ingredient name. Aliasing _id gives adapters that need an _id column one to use. Unlike
	 * getCursor(), this cursor is not moved to its first row.
	 */
	public Cursor allIngredientsCursor(Relative r) {
		SQLiteDatabase database = getDatabase();
		Cursor c = database
		    .rawQuery(
		        "SELECT ingredients._id as _id, ingredients.name, allergies.name"
		            + " FROM ingredients INNER JOIN allergies ON ingredients.allergy_id = allergies._id"
		            + " INNER JOIN relative_ingredients ON ingredients._id = relative_ingredients.ingredient_id"
		            + " WHERE relative_ingredients.relative_id = ?" + " ORDER BY ingredients.name",
		        new String[] {
			        String.valueOf(r.getId())
		        });
		return c;
	}

}
