package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lantevio.clients.mgfm.R;

/**
 * CursorAdapter that shows a list of ingredients to the user. Each item in the
 * list has an icon for its allergy and a text view with the name of the
 * ingredient.
 */
public class IngredientViewerAdapter extends CursorAdapter {

	/**
	 * Kept so bindView can load icon drawables from resources.
	 */
	final Context context;
	
	public IngredientViewerAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
	}

	/**
	 * Called by a ListView to fill each item with data about an ingredient.
	 * 
	 * @param view A new view given by this adapters newView method.
	 * @param ctx The context.
	 * @param cursor A cursor containing the result of this adapters query.
	 */
	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		ImageView icon = (ImageView)view.findViewById(R.id.imageView1);
		
		TextView ingredientName = (TextView) view.findViewById(R.id.text1);
		
		// Column 1 is the ingredient name. Column 2 is its allergy name, which selects the icon.
		ingredientName.setText(cursor.getString(1));
		icon.setImageDrawable(context.getResources().getDrawable(getIconFor(cursor.getString(2))));
	}
	
	/**
	 * Return a resource id for an icon based on a given string.
	 * 
	 * @param allergyName The name of the allergy.
	 * @return The drawable resource id, the gluten icon if the name is unknown.
	 */
	private int getIconFor(String allergyName) {
		// Gluten is both the default and Gluten's own icon, so any unmatched name also shows
		// gluten. Matching is case-sensitive, and a null name throws.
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
	 * Inflates the layout used by each item in the list.
	 * 
	 * @param ctx The context.
	 * @param cursor A Cursor containing the result of this adapters query.
	 * @param parent The ViewGroup that these views will be attached to.
	 * 
	 * @return A view that contains the widgets from the inflated XML layout.
	 */
	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// No parent is passed, so layout_ attributes on the layout's root are not applied.
		View v = LayoutInflater.from(ctx).inflate(R.layout.list_item_ingredient_view_ingredient, null);
		
		return v;
	}
}
