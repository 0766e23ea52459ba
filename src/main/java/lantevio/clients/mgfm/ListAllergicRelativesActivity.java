/*
 * Shows a plain list of relatives' names passed in the intent, under a title and icon that also
 * come from the extras; the up button closes the screen.
 */
package lantevio.clients.mgfm;

import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

public class ListAllergicRelativesActivity extends SherlockListActivity {
	CursorAdapter adapter;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_allergic_family_members);
		getSupportActionBar().setTitle(getIntent().getExtras().getString("ingredient-name"));
		getSupportActionBar().setIcon(getIntent().getExtras().getInt("allergy-icon"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The names arrive as a ready-made string array, so no database query happens here; each
		// name becomes one row of list_item_list_family, with its text in textView1.
		String[] allergicRelatives =  getIntent().getExtras().getStringArray("names");
		
		ListView listView_ingredientList = getListView();		 
		listView_ingredientList.setAdapter(new ArrayAdapter<String>(this,R.layout.list_item_list_family, R.id.textView1, allergicRelatives));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
         case android.R.id.home:
             finish();
             return true;
         }
         return super.onOptionsItemSelected(item);
     }
}
