package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lantevio.clients.mgfm.R;
import lantevio.clients.mgfm.ViewRelativeAllergiesActivity;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;

/**
 * CursorAdapter that shows a list of relatives to the user.
 * 
 * The text view contains the name of the relative. The button shows how many
 * ingredients the relative is allergic to and opens that relative's allergies
 * when clicked.
 */
public class RelativeEditorAdapter extends CursorAdapter {

	/**
	 * One shared instance from getInstance, used for the counts in every row.
	 */
	IngredientPersister ingredientPersister = IngredientPersister.getInstance();
	
	

	public RelativeEditorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	/**
	 * Called by a ListView to fill each item with data about a relative.
	 * 
	 * @param view
	 *            A new view given by this adapters newView method.
	 * @param ctx
	 *            The context.
	 * @param cursor
	 *            A cursor containing the result of this adapters query.
	 */
	@Override
	public void bindView(View view, final Context ctx, Cursor cursor) {
		TextView relativeName = (TextView) view.findViewById(R.id.relative_name);
		Button count = (Button) view.findViewById(R.id.relative_allergic_to_count);

		relativeName.setText(cursor.getString(RelativePersister.RELATIVE_NAME));
		
		// Counts are queried on every bind. A relative allergic to 3 of 40 ingredients shows an
		// underlined "(3/40)".
		count.setText(Html.fromHtml("(<u>" + String.valueOf(ingredientPersister.totalAllergicTo(cursor.getLong(RelativePersister.RELATIVE_ID))) + "/"
				+ String.valueOf(ingredientPersister.totalCount()) + "</u>)"));
		
		// need to make this an effectively final so that it can be used in an onClick.
		final long relative_id = cursor
				.getLong(RelativePersister.RELATIVE_ID);
		
		// Replaced on each bind so a recycled button opens the relative shown in its current row.
		count.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(ctx, ViewRelativeAllergiesActivity.class);
				// The id is stored as a long under "relative", so the receiver must read it as a
				// long.
				i.putExtra("relative", relative_id);
				ctx.startActivity(i);
			}
		});
	}

	/**
	 * Inflates the layout used by each item in the list.
	 * 
	 * @param ctx
	 *            The context.
	 * @param cursor
	 *            A Cursor containing the result of this adapters query.
	 * @param parent
	 *            The ViewGroup that these views will be attached to.
	 * 
	 * @return A view that contains the widgets from the inflated XML layout.
	 */
	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(ctx).inflate(R.layout.list_item_relative_edit_family, null);
		return v;
	}

}
