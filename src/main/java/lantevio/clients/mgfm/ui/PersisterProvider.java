package lantevio.clients.mgfm.ui;

import lantevio.clients.mgfm.persistence.Persister;

public interface PersisterProvider<T> {

	Persister<T> getPersister();
}
