/*
 * Lets the user mark which allergies one relative has, chosen by the "relative" id passed in the
 * starting intent. A cursor over all allergies feeds an AllergyEditorAdapter, which draws each
 * row's checked state for that relative and reports checkbox changes back to this activity, which
 * records them on the Relative model. Tapping a row opens EditIngredientsActivity with both the
 * allergy id and the relative id. The cursor is opened in onCreate, rebound in onResume and closed
 * in onDestroy.
 */
package lantevio.clients.mgfm;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import lantevio.clients.mgfm.models.Allergy;
import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.AllergyCheckedChangeListener;
import lantevio.clients.mgfm.ui.AllergyEditorAdapter;

public class EditAllergiesActivity extends SherlockListActivity implements OnItemClickListener, AllergyCheckedChangeListener {

	private AllergyPersister allergyPersister;
	private Relative activeRelative;
	private Cursor allergyCursor;
	private AllergyEditorAdapter adapter;
	private RelativePersister relativePersister;
	private boolean isFresh = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_family);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.settings);
		// The download flag is checked only here, so if ingredients are still downloading the
		// loader stays visible for this activity's lifetime.
		hideLoaderIfNotUpdating();
		
		relativePersister = RelativePersister.getInstance();
		IngredientPersister ingredientPersister = IngredientPersister.getInstance();
		// A missing "relative" extra falls back to id 0; read may then find nothing, so the title
		// below is set only when a relative was found.
		activeRelative = relativePersister.read(getIntent().getLongExtra("relative", 0));
		
		if (activeRelative != null)
			getSupportActionBar().setTitle("What is " + activeRelative.getName() + " allergic to?");
		
		allergyPersister = AllergyPersister.getInstance();
		ListView view_allergyList = getListView();
		view_allergyList.setOnItemClickListener(this);
		allergyCursor = allergyPersister.getCursor();
		// The adapter gets the relative and both persisters to decide each row's checked state,
		// and this activity as the listener that onAllergyCheckedChange serves.
		adapter = new AllergyEditorAdapter(this, allergyCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, activeRelative, ingredientPersister, allergyPersister, this);
		view_allergyList.setAdapter(adapter);
		
	}
	
	private void hideLoaderIfNotUpdating() {
		if (((GlutenFreeApplication) getApplication()).areIngredientsDownloaded) {
			findViewById(R.id.loading).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, such as coming back from
		// EditIngredientsActivity, so rows are redrawn with current data.
		adapter.notifyDataSetInvalidated();
		adapter.swapCursor(allergyCursor);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both the adapter's current cursor and the field are closed when the activity ends.
		adapter.getCursor().close();
		allergyCursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int index,
			long id) {
		Intent i = new Intent(this, EditIngredientsActivity.class);
		// The adapter's item at this position is the cursor moved to that row, so the allergy id
		// is read from its ALLERGY_ID column.
		i.putExtra("allergy", ((Cursor) getListView().getAdapter().getItem(index)).getLong(AllergyPersister.ALLERGY_ID));
		i.putExtra("relative", activeRelative.getId());
		startActivity(i);
	}
	
	@Override
	public void onAllergyCheckedChange(Allergy allergy, boolean isChecked) {
		// The checked flag is passed through, so unchecking removes the allergy as well as
		// checking adding it.
		activeRelative.isAllergicTo(allergy, isChecked);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// The Up button finishes this activity rather than starting a new one, returning to
        	// whatever started it.
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
