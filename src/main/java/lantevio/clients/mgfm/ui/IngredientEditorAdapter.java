/*
 * Fills each ingredient row with a checkbox labelled by the ingredient's name, with a trailing
 * asterisk when its severity is "maybe", and checked when the active relative is allergic to it.
 * User toggles go to the IngredientCheckedChangeListener given at construction, along with the
 * ingredient id; the adapter itself writes nothing back.
 */
package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import lantevio.clients.mgfm.R;
import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.IngredientPersister;

public class IngredientEditorAdapter extends CursorAdapter {

	private IngredientCheckedChangeListener changeListener;
	private Relative activeRelative;
	private IngredientPersister ingredientPersister;
	
	public IngredientEditorAdapter(Context context, Cursor c, int flags, Relative activeRelative, IngredientPersister ingredientPersister, IngredientCheckedChangeListener changeListener) {
		super(context, c, flags);
		this.changeListener = changeListener;
		this.activeRelative = activeRelative;
		this.ingredientPersister = ingredientPersister;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		final float scale = view.getResources().getDisplayMetrics().density;
		CheckBox ingredientCheckBox = ((CheckBox) view.findViewById(R.id.checkbox_ingredient));
		ingredientCheckBox.setText(cursor.getString(IngredientPersister.INGREDIENT_NAME));
		if(cursor.getString(IngredientPersister.INGREDIENT_SEVERITY).equals("maybe")) {
			ingredientCheckBox.setText(ingredientCheckBox.getText() + "*");
		}
		// Add 8dp of extra left padding, converted to pixels, once: a recycled view already has it.
		if(view.getTag() == null) {
			view.setTag(Boolean.TRUE);
			// At density 2.0 the extra padding is (int)(8 * 2.0 + 0.5) = 16 pixels; adding 0.5
			// before truncating rounds to the nearest pixel.
			ingredientCheckBox.setPadding(ingredientCheckBox.getPaddingLeft() + (int)(8.0f * scale + 0.5f), ingredientCheckBox.getPaddingTop(), ingredientCheckBox.getPaddingRight(), ingredientCheckBox.getPaddingBottom());
		}
		// Removing the listener first stops setChecked on a recycled row from firing the previous
		// row's listener and reporting a change for the wrong ingredient.
		ingredientCheckBox.setOnCheckedChangeListener(null);
		ingredientCheckBox.setChecked(activeRelative.isAllergicTo(ingredientPersister.read(cursor.getLong(IngredientPersister.INGREDIENT_ID))));
		
		// need to make this an effectively final so that it can be used in the onCheckListener
		final long ingredient_id = cursor.getLong(IngredientPersister.INGREDIENT_ID);
		ingredientCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The id was captured at bind time, so the callback names this row's ingredient
				// even after the cursor has moved on.
				changeListener.onIngredientCheckedChange(ingredient_id, isChecked);
			}
		});
	}


	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(ctx).inflate(R.layout.list_item_ingredient_edit_ingredients, null);
		return v;
	} 
	
	

}
