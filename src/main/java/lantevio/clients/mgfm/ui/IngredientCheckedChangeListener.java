/*
 * Callback reporting an ingredient's id and its new checked state.
 */
package lantevio.clients.mgfm.ui;

public interface IngredientCheckedChangeListener {
	void onIngredientCheckedChange(long ingredientId, boolean isChecked);
}
