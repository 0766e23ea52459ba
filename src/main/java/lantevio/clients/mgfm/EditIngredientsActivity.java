/*
 * Lets the user mark which ingredients of one allergy a chosen relative reacts to. The relative
 * and allergy ids come in as intent extras. The allergy's ingredients are read through a cursor
 * and shown by IngredientEditorAdapter, and each checkbox change comes back through
 * onIngredientCheckedChange, which records it on the relative. The cursor is closed in onStop and
 * fetched again in onResume, so it is only open while the activity is visible.
 */
package lantevio.clients.mgfm;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import lantevio.clients.mgfm.models.Allergy;
import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.IngredientCheckedChangeListener;
import lantevio.clients.mgfm.ui.IngredientEditorAdapter;

public class EditIngredientsActivity extends SherlockListActivity implements IngredientCheckedChangeListener{

    private IngredientPersister ingredientPersister;
    private RelativePersister relativePersister;
    private AllergyPersister allergyPersister;
	private CursorAdapter adapter;
    private Relative activeRelative;
    private Allergy activeAllergy;
    /**
     * Cursor over the active allergy's ingredients, handed to the adapter; onResume replaces it
     * after onStop has closed it.
     */
    private Cursor ingredientCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_ingredients);
		// Runs after setContentView so the loading view exists; the view stays visible while the
		// application has not finished its ingredient download.
		hideLoaderIfNotUpdating();

		ingredientPersister = IngredientPersister.getInstance();
		relativePersister = RelativePersister.getInstance();
		allergyPersister = AllergyPersister.getInstance();
        // A missing extra falls back to id 0; both reads must happen before the title and icon
        // lines, which call getName on the allergy.
        activeRelative =  relativePersister.read(getIntent().getLongExtra("relative", 0));
		activeAllergy = allergyPersister.read(getIntent().getLongExtra("allergy", 0));
		getSupportActionBar().setTitle("Which ingredients? (" + activeAllergy.getName() + ")");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getResources().getDrawable(getIconFor(activeAllergy.getName())));
		
		ListView listView_ingredientList = getListView();		 
		ingredientCursor = ingredientPersister.getCursor(activeAllergy);
		// The activity is passed both as the context and as the listener for checkbox changes,
		// along with the relative and the persister.
		adapter = new IngredientEditorAdapter(this, ingredientCursor,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, activeRelative,ingredientPersister, this);
		listView_ingredientList.setAdapter(adapter);
	}
	private void hideLoaderIfNotUpdating(){
		GlutenFreeApplication app = ((GlutenFreeApplication)getApplication());
		if(app.areIngredientsDownloaded){
			View v = findViewById(R.id.loading);
			if(v!= null){
				v.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// onStop closes the cursor, so coming back after a stop needs a fresh one.
		if (ingredientCursor.isClosed()) {
			ingredientCursor = ingredientPersister.getCursor(activeAllergy);
		}
		adapter.swapCursor(ingredientCursor);
	}
	  public void onStop() {
	    super.onStop();
	    adapter.getCursor().close();
	    ingredientCursor.close();
	  }
	private int getIconFor(String allergyName){
		// Any name not matched below, or matched as Gluten, gets the gluten drawable; the
		// comparison is exact and case-sensitive, so "gluten" also falls to the default.
		int id = R.drawable.gluten;
		if(allergyName.equals("Gluten")){
			id = R.drawable.gluten;
		}else if(allergyName.equals("Fish")){
			id = R.drawable.fish;
		}else if(allergyName.equals("Eggs")){
			id = R.drawable.egg;
		}else if(allergyName.equals("Peanuts")){
			id = R.drawable.peanut;
		}else if(allergyName.equals("Shellfish")){
			id = R.drawable.shellfish;
		}else if(allergyName.equals("Soy")){
			id = R.drawable.soybean;
		}else if(allergyName.equals("Tree Nuts")){
			id = R.drawable.treenut;
		}else if(allergyName.equals("Wheat")){
			id = R.drawable.wheat;
		}else if(allergyName.equals("Milk")){
			id = R.drawable.milk;
		}
		return id;
	}

	@Override
	public void onIngredientCheckedChange(long ingredientId, boolean isChecked) {
		// Loads the ingredient by id and passes the new checked state to the relative; for
		// example, unchecking id 7 calls isAllergicTo with ingredient 7 and false.
		activeRelative.isAllergicTo(ingredientPersister.read(ingredientId), isChecked);
		Log.d("MGFM", "Setting is allergic to: " + String.valueOf(ingredientId));
	}
	public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
         // The up arrow enabled in onCreate just closes this screen instead of launching a parent.
         case android.R.id.home:
             finish();
             return true;
         }
         return super.onOptionsItemSelected(item);
     }
}
