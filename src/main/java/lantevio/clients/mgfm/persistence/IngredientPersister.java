/*
 * Keeps ingredient rows, each tied to one allergy, in the "mgfm" SQLite database, and returns
 * search cursors that join ingredients with allergies and relative_ingredients. One instance is
 * kept in a static field and built by the first getInstance(Context). Each call takes the writable
 * database from its helper. create() relies on the AllergyPersister singleton to insert the
 * ingredient's allergy when it is absent, so that singleton must already exist. Methods that
 * return a cursor leave it open for the caller to close.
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

public class IngredientPersister implements Persister<Ingredient>, Searchable<Ingredient> {

	/**
	 * Column positions in the search() result: _id, name, severity and allergy_id, then the
	 * relative count at 4.
	 */
	public static final int INGREDIENT_ID = 0;
	public static final int INGREDIENT_NAME = 1;
	public static final int INGREDIENT_SEVERITY = 2;
	public static final int INGREDIENT_ALLERGY_ID = 3;
	public static final int RELATIVE_COUNT = 4;

	private SQLiteOpenHelper helper;
	private static Persister<Allergy> allergyPersister;
	private static IngredientPersister persister;

	private IngredientPersister(Context context) {
		this(new GlutenFreeSQLiteOpenHelper(context));
	}

	private IngredientPersister(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public static IngredientPersister getInstance(Context context) {
		if (persister == null) {
			if (context == null) {
				throw new RuntimeException("You have to provide a context;");
			}
			persister = new IngredientPersister(context);
		}
		return persister;
	}

	// Only works once an instance has been created with a context.
	public static IngredientPersister getInstance() {
		return getInstance(null);
	}

	private SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}

	/**
	 * The two LIKE patterns match a name that starts with the query, or one with a word starting
	 * with it after a space. E.g. "rye" gives "rye%" and "% rye%", which match "rye flour" and
	 * "whole rye flour" but not "wheatrye". The inner join on relative_ingredients drops
	 * ingredients that no relative is linked to.
	 */
	public Cursor search(String query) {
		Cursor c;
		try {
			SQLiteDatabase database = getDatabase();
			// Rows are grouped by name, severity and allergy name, so ingredients that share all
			// three become one row, and column 4 counts the relative links in that group.
			c = database
			    .rawQuery(
			        "SELECT ingredients._id,ingredients.name, ingredients.severity, ingredients.allergy_id, count( relative_ingredients.relative_id ), allergies.name AS count"
			            + " FROM ingredients INNER JOIN allergies ON ingredients.allergy_id = allergies._id"
			            + " INNER JOIN relative_ingredients ON ingredients._id = relative_ingredients.ingredient_id"
			            + " WHERE ingredients.name like ? OR ingredients.name like ?"
			            + " GROUP BY ingredients.name,  ingredients.severity, allergies.name",
			        new String[] {
			            query + "%", "% " + query + "%"
			        });
		} catch (Exception e) {
			SQLiteDatabase database = getDatabase();
			c = database
			    .rawQuery(
			        "SELECT ingredients._id,ingredients.name, ingredients.severity, ingredients.allergy_id, count( relative_ingredients.relative_id ), allergies.name AS count"
			            + " FROM ingredients INNER JOIN allergies ON ingredients.allergy_id = allergies._id"
			            + " INNER JOIN relative_ingredients ON ingredients._id = relative_ingredients.ingredient_id"
			            + " WHERE ingredients.name like ? OR ingredients.name like ?"
			            + " GROUP BY ingredients.name, ingredients.severity, allergies.name", new String[] {
			            query + "%", "% " + query + "%"
			        });
		}
		return c;
	}

	/**
	 * Returns one row per relative linked to a matching ingredient. The names of those ingredients
	 * are joined with ", ", and severity "maybe" adds a trailing "*"; e.g. links to wheat and to a
	 * "maybe" barley give "wheat, barley*". It uses the same two LIKE patterns as search().
	 */
	public Cursor searchWithFamilyMembers(String query) {
		SQLiteDatabase database = getDatabase();
		Cursor c = database
		    .rawQuery(
		        "select relatives._id, relatives.name as relative_name, group_concat( case when ingredients.severity == 'maybe' then (ingredients.name || '*') else ingredients.name end ,', ') as ingredient_name, allergies.name"
		            + " from relatives"
		            + " inner join relative_ingredients"
		            + " inner join ingredients"
		            + " inner join allergies"
		            + " where relatives._id = relative_ingredients.relative_id"
		            + " and ingredients._id = relative_ingredients.ingredient_id"
		            + " and allergies._id = ingredients.allergy_id"
		            + " and (ingredients.name like ? or ingredients.name like ?)" + " group by relatives._id;", new String[] {
		            query + "%", "% " + query + "%"
		        });
		return c;
	}

	public int totalCount() {
		SQLiteDatabase database = getDatabase();
		Cursor c = database.rawQuery("select count(*) from ingredients;", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Counts the relative's ingredient links across all allergies.
	 */
	public int totalAllergicTo(long relative_id) {
		SQLiteDatabase database = getDatabase();
		Cursor c = database.rawQuery("select count(*) from relative_ingredients where relative_id=?;", new String[] {
			String.valueOf(relative_id)
		});
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	@Override
	public Ingredient first(String query) {
		return null;
	}

	@Override
	public void create(Ingredient model) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", model.getId());
		values.put("name", model.getName());
		values.put("severity", model.getSeverity());
		Allergy allergy = model.getAllergy();
		// This check comes before any write, so an ingredient without an allergy leaves the
		// database unchanged.
		if (allergy == null) {
			throw new IllegalArgumentException("Ingredients must have an associated allergy");
		}

		// Inserts the allergy first if no row has its id, so allergy_id points at an existing
		// allergy. This insert and the ingredient insert run in separate transactions.
		Persister<Allergy> aPersister = getAllergyPersister();
		if (aPersister.read(allergy.getId()) == null) {
			aPersister.create(allergy);
		}

		values.put("allergy_id", allergy.getId());

		database.beginTransaction();
		database.insert("ingredients", null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	@Override
	public Ingredient read(long id) {
		SQLiteDatabase database = getDatabase();
		Ingredient returnValue = null;
		Cursor cursor = database.rawQuery("select * from ingredients where _id=? limit 1;", new String[] {
			String.valueOf(id)
		});

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			// The query selects *, so columns are looked up by name here.
			returnValue = new Ingredient(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor
			    .getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("severity")), cursor.getLong(cursor
			    .getColumnIndex("allergy_id")), null, this);
		}
		cursor.close();
		return returnValue;
	}

	/**
	 * The returned cursor starts on its first row, and the caller must close it.
	 */
	public Cursor getCursor() {
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor c = database.rawQuery("select * from ingredients;", null);
		c.moveToFirst();
		return c;
	}

	public Cursor getCursor(Allergy allergy) {
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor c = database.rawQuery("select * from ingredients where allergy_id=?", new String[] {
			String.valueOf(allergy.getId())
		});
		c.moveToFirst();
		return c;
	}

	@Override
	public List<Ingredient> readAll() {
		SQLiteDatabase database = getDatabase();
		// This select order differs from the INGREDIENT_* constants, hence the literal indexes
		// below: allergy_id is 2 and severity is 3.
		Cursor ingredients = database.rawQuery("select _id, name, allergy_id, severity from ingredients;",
		    new String[0]);
		ingredients.moveToFirst();
		List<Ingredient> values = new ArrayList<Ingredient>(ingredients.getCount());
		while (!ingredients.isAfterLast()) {
			values.add(new Ingredient(ingredients.getLong(0), ingredients.getString(1), ingredients.getString(3),
			    ingredients.getLong(2), null, this));

			ingredients.moveToNext();
		}

		ingredients.close();
		return values;
	}

	@Override
	public void delete(Ingredient model) {
		SQLiteDatabase database = getDatabase();
		database.beginTransaction();
		database.delete("ingredients", "_id=?", new String[] {
			String.valueOf(model.getId())
		});
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void deleteAll() {
		SQLiteDatabase database = getDatabase();
		database.beginTransaction();
		// The "1=1" clause matches every row, so the whole table is emptied.
		database.delete("ingredients", "1=1", null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	@Override
	public Ingredient update(Ingredient ingredient) {
		// Delete then create keeps the same id. create() checks the allergy again and may insert
		// it. The two steps are separate transactions.
		delete(ingredient);
		create(ingredient);
		return ingredient;
	}

	@Override
	public void close() {
	}

	/**
	 * Closes the helper and replaces it; later calls use the new one.
	 */
	public void open(Context context) {
		helper.close();
		helper = new GlutenFreeSQLiteOpenHelper(context);
	}

	public Persister<Allergy> getRawAllergyPersister() {
		return AllergyPersister.getInstance();
	}

	/**
	 * create() reaches the allergy persister only through this method, so overriding it changes
	 * which persister create() checks and fills.
	 */
	public Persister<Allergy> getAllergyPersister() {
		return getRawAllergyPersister();
	}
}
