/*
 * Adapter that inflates one row layout per cursor item and leaves each row as the layout defines
 * it, since bindView copies nothing from the cursor.
 */
package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lantevio.clients.mgfm.R;

public class RelativesAllergicAdapter extends CursorAdapter {

	private String searchText = null;
	private Resources resources;
	
	public RelativesAllergicAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		resources = context.getResources();
	}
	
	/**
	 * Returns the drawable for an exact allergy name, with the gluten icon for any unmatched name.
	 */
	private int getIconFor(String allergyName) {
		int i = R.drawable.gluten;
		
		if(allergyName.equals("Gluten")) {
			i = R.drawable.gluten;
		}
		else if(allergyName.equals("Fish")) {
			i = R.drawable.fish;
		}
		else if(allergyName.equals("Eggs")) {
			i = R.drawable.egg;
		}
		else if(allergyName.equals("Peanuts")) {
			i = R.drawable.peanut;
		}
		else if(allergyName.equals("Shellfish")) {
			i = R.drawable.shellfish;
		}
		else if(allergyName.equals("Soy")) {
			i = R.drawable.soybean;
		}
		else if(allergyName.equals("Tree Nuts")) {
			i = R.drawable.treenut;
		}
		else if(allergyName.equals("Wheat")) {
			i = R.drawable.wheat;
		}
		else if(allergyName.equals("Milk")) {
			i = R.drawable.milk;
		}
		return i;
	}

	/**
	 * Binding does nothing, so recycled rows keep whatever they already show and cursor values
	 * never reach the screen.
	 */
	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// Inflates the same row layout as the family search results, without attaching it to a
		// parent.
		return LayoutInflater.from(ctx).inflate(
				R.layout.list_item_search_family, null);

	}

}
