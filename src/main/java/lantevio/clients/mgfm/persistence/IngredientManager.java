/*
 * Static ingredient operations that touch no database: create, getAll, get, search and first each
 * return null, and deleteAll does nothing.
 */
package lantevio.clients.mgfm.persistence;

import java.util.List;

import lantevio.clients.mgfm.models.Ingredient;
import lantevio.clients.mgfm.models.Relative;

public class IngredientManager {
	public static Ingredient create() {
		return null;
	}

	public static void deleteAll() {

	}

	public static List<Ingredient> getAll() {
		return null;
	}

	public static Ingredient get(long id) {
		return null;
	}

	public static List<Ingredient> search(String query) {
		return null;
	}

	public static Ingredient first(String query, Relative relative) {
		return null;
	}
}
