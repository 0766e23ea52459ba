package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import lantevio.clients.mgfm.R;
import lantevio.clients.mgfm.models.Allergy;
import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;

/**
 * CursorAdapter that shows a list of allergies to the user. The user can check
 * or un-check the checkbox on each item to indicate if the active relative is
 * allergic to that item.
 */
public class AllergyEditorAdapter extends CursorAdapter {

	private final IngredientPersister ingredientPersister;
	private final AllergyPersister allergyPersister;
	/**
	 * The relative that the user has currently focused on.
	 */
	private final Relative activeRelative;
	/**
	 * This adapters listener to descendants list item checkboxes.
	 */
	private AllergyCheckedChangeListener listener;
	
	public AllergyEditorAdapter(Context context, Cursor c, int flags, Relative activeRelative, IngredientPersister ingredientPersister, AllergyPersister allergyPersister, AllergyCheckedChangeListener listener) {
		super(context, c, flags);
		this.ingredientPersister = ingredientPersister;
		this.allergyPersister = allergyPersister;
		this.activeRelative = activeRelative;
		this.listener = listener;
	}

	/**
	 * Called by a ListView to fill each item with data about an allergy.
	 * 
	 * @param view A new view given by this adapters newView method.
	 * @param ctx The context.
	 * @param cursor A cursor containing the result of this adapters query.
	 */
	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {

		TextView allergyName = (TextView) view.findViewById(R.id.allergy_edit_allergy_name);
		TextView allergyCount = (TextView) view.findViewById(R.id.allergy_edit_allergy_count);

		// Column 0 is the allergy id and column 1 is its name. The name also picks the icon.
		allergyName.setText(cursor.getString(AllergyPersister.ALLERGY_NAME));
		
		ImageView icon = (ImageView)view.findViewById(R.id.allergy_icon);
		
		icon.setImageDrawable(view.getResources().getDrawable(getIconFor(cursor.getString(AllergyPersister.ALLERGY_NAME))));
		
		CheckBox allergyCheckBox = ((CheckBox) view
				.findViewById(R.id.allergy_is_allergic_to));
		
		// Views are recycled, so the old listener must be removed before setChecked below.
		// Otherwise setting the state would report a change for the previous row's allergy that
		// the user never made.
		allergyCheckBox.setOnCheckedChangeListener(null);
		allergyCheckBox.setText("");

		final Allergy allergy = allergyPersister.read(cursor.getLong(AllergyPersister.ALLERGY_ID));
		int totalAllergyCount = allergyPersister.totalAllergyCount(allergy.getId());
		
		int totalAllergicTo = allergyPersister.totalAllergicTo(allergy.getId(), activeRelative.getId());
		
		// Shows the relative's count over the total count. For example, 2 and 5 give "(2/5)".
		allergyCount.setText("(" + String.valueOf(totalAllergicTo) + "/" + String.valueOf(totalAllergyCount) + ")");
		
		// Set while no listener is attached, so binding itself never reports a change.
		allergyCheckBox.setChecked(activeRelative.isAllergicTo(allergy));

		allergyCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The label is updated locally as all or none, with no new query. With a
						// total of 5, checking shows "(5/5)" and unchecking shows "(0/5)". Saving
						// the change is left to the listener.
						if(isChecked) {
							allergyCount.setText("(" + String.valueOf(totalAllergyCount) + "/" + String.valueOf(totalAllergyCount) + ")");
						} else {
							allergyCount.setText("(0/" + String.valueOf(totalAllergyCount) + ")");
						}
						listener.onAllergyCheckedChange(allergy, isChecked);
					}
				});
	}
	
	/**
	 * Return a resource id for an icon based on a given string.
	 * 
	 * @param allergyName The name of the allergy.
	 * @return The drawable resource id, the gluten icon if the name is unknown.
	 */
	private int getIconFor(String allergyName) {
		// Names must match exactly, including case. Gluten and unknown names both get the gluten
		// icon. A null name throws.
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
	 * Inflates the layout used by each item in the list. This creates all the
	 * View widgets and sets any values that are the same for all items.
	 * 
	 * @param ctx The context.
	 * @param cursor A Cursor containing the results of this adapters query.
	 * @param parent The ViewGroup that these views will be attached to.
	 * 
	 * @return A view that contains the widgets from the inflated XML layout.
	 */
	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(ctx).inflate(
				R.layout.list_item_allergy_edit_allergies, null);
		CheckBox allergyCheckBox = (CheckBox)v.findViewById(R.id.allergy_is_allergic_to);
		
		// A focusable checkbox in a list row takes focus and row clicks away from the row. Turning
		// focus off lets the row keep them while the box still toggles on touch.
		allergyCheckBox.setFocusable(false);
		allergyCheckBox.setFocusableInTouchMode(false);
		return v;
	}
	
}
