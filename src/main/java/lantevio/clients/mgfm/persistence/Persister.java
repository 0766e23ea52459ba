/*
 * Contract for a table-backed store: create, read by id, list all, delete, update, close, and a
 * raw Cursor over the table.
 */
package lantevio.clients.mgfm.persistence;

import android.database.Cursor;

import java.util.List;

public interface Persister<T> {
	public void create(T model);

	public T read(long id);

	public List<T> readAll();

	public void delete(T model);

	public T update(T model);

	public void close();

	public Cursor getCursor();
}
