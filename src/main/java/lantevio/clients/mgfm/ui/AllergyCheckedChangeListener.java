/*
 * Callback for reporting that an allergy's checkbox was checked or unchecked.
 */
package lantevio.clients.mgfm.ui;

import lantevio.clients.mgfm.models.Allergy;

public interface AllergyCheckedChangeListener {
	void onAllergyCheckedChange(Allergy allergy, boolean isChecked);
}
