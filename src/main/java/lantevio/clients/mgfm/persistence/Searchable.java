/*
 * Contract for text lookup: a single matching model, or a Cursor over all matches.
 */
package lantevio.clients.mgfm.persistence;

import android.database.Cursor;

public interface Searchable<T> {
	public T first(String query);

	public Cursor search(String query);
}
