/*
 * Lists the ingredients stored for one relative, chosen by the id in the intent's relative extra,
 * through a cursor-backed adapter. It registers with the application for data-ready callbacks and
 * hides its loading view once ingredients are downloaded, checking at creation and again on each
 * notification. The cursor opened in onCreate stays with the adapter until onDestroy closes it.
 */
package lantevio.clients.mgfm;

import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.GlutenFreeDataReadyListener;
import lantevio.clients.mgfm.ui.IngredientViewerAdapter;

public class ViewRelativeAllergiesActivity extends SherlockListActivity 
							implements GlutenFreeDataReadyListener {
	
	private RelativePersister relativePersister;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_ingredients);
		// Checked once at creation, so a download that already finished hides the loader at once,
		// and a later one hides it through onDataReady.
		hideLoaderIfNotUpdating();
		((GlutenFreeApplication) getApplication()).registerDataReadyListener(this);
        
        relativePersister = 
        		RelativePersister.getInstance();
        
        // The caller must pass the id of a stored relative as the long extra relative; a missing
        // extra reads as 0, and the name read from the result below sets the title.
        Relative activeRelative = 
        		relativePersister.read(
        				getIntent().getLongExtra(
        						"relative", 0));
        
        getSupportActionBar().setIcon(R.drawable.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(activeRelative.getName());
        
        ListView view_ingredientsList = 
        			getListView();
        
        // Flags of 0 turn off automatic requery and content observation, so the list shows this
        // one cursor's rows until onDestroy closes it.
        CursorAdapter adapter = new IngredientViewerAdapter(
        									this, 
        									relativePersister.allIngredientsCursor(
        											activeRelative), 
        						0);
        
        view_ingredientsList.setAdapter(adapter);
        
        
	}
	
	private void hideLoaderIfNotUpdating() {
		if(((GlutenFreeApplication) getApplication()).areIngredientsDownloaded)
			findViewById(R.id.loading).setVisibility(View.GONE);
	}

	
	@Override
	public void onDataReady() {
		hideLoaderIfNotUpdating();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((GlutenFreeApplication) getApplication()).unregisterDataReadyListener(this);
		// The list's cursor, opened in onCreate, is released with the screen.
		((CursorAdapter) getListView().getAdapter()).getCursor().close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			this.finish();
			handled = true;
			break;
		}
		// Only the home button is handled here, finishing so the screen that opened this one shows
		// again; other items go to the superclass.
		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

}
