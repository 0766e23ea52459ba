/*
 * Contract for a model that saves itself, either with no argument or through a given Persister.
 */
package lantevio.clients.mgfm.persistence;

public interface Saveable<T> {
	public void save();

	public void save(Persister<T> persister);
}
