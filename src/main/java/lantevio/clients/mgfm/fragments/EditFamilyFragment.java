/*
 * A SherlockFragment subclass that adds no fields, views or methods.
 */
package lantevio.clients.mgfm.fragments;

import com.actionbarsherlock.app.SherlockFragment;

public class EditFamilyFragment
        extends SherlockFragment {

}
