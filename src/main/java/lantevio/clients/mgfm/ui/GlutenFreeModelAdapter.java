package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.support.v4.widget.CursorAdapter;

import lantevio.clients.mgfm.persistence.Persister;

/**
 * Subclasses supply newView and bindView. The starting cursor comes from the persister.
 */
public abstract class GlutenFreeModelAdapter<T> extends CursorAdapter {

	public GlutenFreeModelAdapter(Context ctx, Persister<T> persister, int flags) {
		super(ctx, persister.getCursor(), flags);
	}
	
	// must implement new view
	// must implement bind view
}
