/*
 * Binds ingredient search results: the name with the search text bolded at word starts, an
 * asterisk for "maybe" severity, an icon chosen from the cursor's column 5, and the relative count
 * from the cursor. setSearchText must be called before rows are bound for bolding to take effect;
 * while the text is null the name is shown plain.
 */
package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import lantevio.clients.mgfm.R;
import lantevio.clients.mgfm.persistence.IngredientPersister;

public class IngredientSearchAdapter extends CursorAdapter {
	
	private String searchText = null;
	private Resources resources;

	public IngredientSearchAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		resources = context.getResources();
	}
	
	public void setSearchText(String txt) {
		this.searchText = txt;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		
		String name = cursor.getString(IngredientPersister.INGREDIENT_NAME);
		
		// Bold every occurrence of the search text at the start of a word
		Pattern matchPattern = Pattern.compile("(\\s{1,}" + Pattern.quote(String.valueOf(searchText)) + ")", Pattern.CASE_INSENSITIVE);
		// Unlike the pattern above, this one has no group, so the whole match is wrapped through
		// $0.
		Pattern matchPatternStart = Pattern.compile("^" + Pattern.quote(String.valueOf(searchText)), Pattern.CASE_INSENSITIVE);
		
		if(searchText != null) {
			// Group 1 keeps the leading whitespace, so searching "milk" turns "Soy Milk" into
			// "Soy<b> Milk</b>".
			name = matchPattern.matcher(name).replaceAll("<b>$1</b>");
			// $0 keeps the name's own text; the match is case-insensitive, so the typed text may differ.
			name = matchPatternStart.matcher(name).replaceAll("<b>$0</b>");
		}
		
		ImageView icon = (ImageView)view.findViewById(R.id.imageView1);
		
		// The value in column 5 is passed as the allergy name that selects the icon.
		icon.setImageDrawable(resources.getDrawable(getIconFor(cursor.getString(5))));
		
		TextView view2 = (TextView)view.findViewById(R.id.text_ingredient_name_search_ingredient);
		view2.setText(Html.fromHtml(name));
		// The asterisk is appended after the HTML is parsed, so it is plain text, never bold.
		if(cursor.getString(IngredientPersister.INGREDIENT_SEVERITY).equals("maybe")) {
			view2.append("*");
		}

		TextView txtCount = (TextView) view.findViewById(R.id.text_ingredient_family_member_count_search_ingredient);
		
		txtCount.setText(String.valueOf(cursor.getInt(IngredientPersister.RELATIVE_COUNT)));
		

	}
	

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(ctx).inflate(R.layout.list_item_search_ingredient,null);
		
	}
	
	/**
	 * Matches names exactly and case-sensitively; any name outside the nine listed, for example
	 * "gluten" in lower case, gets the gluten icon.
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

}
