/*
 * Lists ingredients matching the search box text through IngredientPersister.search, and opens
 * ListAllergicRelativesActivity for a tapped row. Each text change restarts a 750 ms Timer. Its
 * thread calls search, which stores the term, queries the persister and posts the new cursor to
 * IngredientSearchAdapter on the UI thread. onResume restores the stored term and searches
 * immediately. The persister comes from the host activity in onAttach, so that activity must
 * implement PersisterProvider. The stored term uses the same preferences file and key as the
 * family search screen, so the two screens share the last term.
 */
package lantevio.clients.mgfm.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lantevio.clients.mgfm.ListAllergicRelativesActivity;
import lantevio.clients.mgfm.R;
import lantevio.clients.mgfm.models.Ingredient;
import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.IngredientSearchAdapter;
import lantevio.clients.mgfm.ui.PersisterProvider;

public class SearchByIngredientFragment
        extends SherlockListFragment
        implements TextWatcher {

    /**
     * Looked up through the activity in each onResume; onPause detaches this fragment as its
     * watcher.
     */
    private EditText searchBox;

    /**
     * The latest result cursor; each search replaces it, and onStop closes it.
     */
    private Cursor cursor;

    private CursorAdapter adapter;

    /**
     * Set in onAttach from the host activity; every search and every row click goes through it.
     */
    private IngredientPersister ingredientPersister;

    /**
     * The pending delayed search, cancelled on each text change and in onDestroy.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts without a cursor. search casts this to IngredientSearchAdapter, so the two types
        // must stay in step.
        adapter = new IngredientSearchAdapter(getActivity(),
                                              null,
                                              CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_search_by_ingredient,
                                container,
                                false);

    }

    @Override
    public void onResume(){
        super.onResume();
        searchBox = (EditText)getActivity().findViewById(R.id.edit_text_search_ingredient);
        searchBox.addTextChangedListener(this);
        String lastSearch = getActivity().getSharedPreferences("lantevio.clients.mgfm.preferences",
                                                               Context.MODE_PRIVATE)
                                               .getString("current-search", "");
        // With the watcher already attached, this setText also fires onTextChanged, which
        // schedules a delayed search.
        searchBox.setText(lastSearch);
        if(searchBox.getText().toString().length() > 0){
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Searching...");
            // Runs on the UI thread here, so the runOnUiThread calls inside search execute at
            // once, and the query holds this thread until it returns.
            search(dialog);
        } else {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Not Searching...");
        }
        final InputMethodManager imm = (InputMethodManager)
                getListView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id is used as the ingredient id. Passes the allergic relatives' names,
                // the ingredient name and its allergy icon resource to
                // ListAllergicRelativesActivity.
                Bundle b = new Bundle();
                RelativePersister relPersister = RelativePersister.getInstance();
                AllergyPersister allerPersister = AllergyPersister.getInstance();
                Ingredient ing = ingredientPersister.read(id);
                // getRelatives loads every relative, keeps those for which isAllergicTo(ing) is
                // true, and caches that list on ing.
                List<Relative> rels = ing.getRelatives(relPersister);
                // Example: two allergic relatives give a two-element array in the order
                // getRelatives returned them; none gives an empty array.
                String[] names = new String[rels.size()];
                for(int ii = 0; ii < rels.size(); ii++){
                     names[ii] = rels.get(ii).getName();
                }
                b.putStringArray("names", names);
                b.putString("ingredient-name", ing.getName());
                // getAllergy returns the allergy held by ing or reads it by its allergy id;
                // getIconFor then maps its name to a drawable.
                b.putInt("allergy-icon", getIconFor(ing.getAllergy(allerPersister).getName()));
                Intent i2 = new Intent(getActivity(), ListAllergicRelativesActivity.class);
                i2.putExtras(b);
                startActivity(i2);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // onResume adds the watcher again.
        searchBox.removeTextChangedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A search still waiting for its delay would run without an activity.
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(cursor != null) {
            adapter.getCursor().close();
            cursor.close();
        }
    }
    
    /**
     * Exact, case-sensitive match on the allergy name; any other name falls back to the gluten
     * icon.
     */
    private int getIconFor(String allerName){
    	// Example: "Soy" returns soybean, while "soy" or "Sesame" keeps this starting gluten
    	// value.
    	int icon = R.drawable.gluten;
		if(allerName.equals("Gluten")){
			icon = R.drawable.gluten;
		} else if(allerName.equals("Fish")){
			icon = R.drawable.fish;
		} else if(allerName.equals("Eggs")){
			icon = R.drawable.egg;
		} else if(allerName.equals("Peanuts")){
			icon = R.drawable.peanut;
		} else if(allerName.equals("Shellfish")){
			icon = R.drawable.shellfish;
		} else if(allerName.equals("Soy")){
			icon = R.drawable.soybean;
		} else if(allerName.equals("Tree Nuts")){
			icon = R.drawable.treenut;
		} else if(allerName.equals("Wheat")){
			icon = R.drawable.wheat;
		} else if(allerName.equals("Milk")){
			icon = R.drawable.milk;
		}
		return icon;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // The activity must implement PersisterProvider and return an IngredientPersister; a
            // failed cast is caught and leaves the field unchanged.
            ingredientPersister = (IngredientPersister)((PersisterProvider)activity).getPersister();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle){
        super.onActivityCreated(bundle);

        // onCreate has already run, so the adapter exists.
        getListView().setAdapter(adapter);

    }

    /**
     * The dialog is built by the caller on the UI thread; this method shows it before the query
     * and hides it after the adapter update, both through runOnUiThread.
     */
    private void search(ProgressDialog dialog){
        String searchTerm = searchBox.getText().toString();
        // Saved before the empty-term replacement below, so the preference keeps exactly what was
        // typed, even an empty string.
        getActivity().getSharedPreferences("lantevio.clients.mgfm.preferences",
                                           Context.MODE_PRIVATE)
                                           .edit()
                                           .putString("current-search", searchTerm)
                                           .commit();

        // An empty term becomes a fixed run of dashes for both the query and the adapter's search
        // text.
        if(searchTerm.equals(null) || (searchTerm.length() < 1)) {
            searchTerm = "---------";
        }
        final String searchTerm2 = searchTerm;
        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                dialog.show();
            }
        });
        // When called from onTextChanged this runs on the Timer thread, keeping the query off the
        // UI thread; only the adapter work is posted back.
        cursor = ingredientPersister.search(searchTerm);
        cursor.moveToFirst();

        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                ((IngredientSearchAdapter)adapter).setSearchText(searchTerm2);
                // changeCursor closes the old cursor; onStop closes the current one.
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
                dialog.hide();
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing.
    }

    @Override
    public void beforeTextChanged(CharSequence s,
                                  int start,
                                  int count,
                                  int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s,
                              int start,
                              int before,
                              int count) {
        // Restart the delay so the search runs only once typing pauses.
        if(timer != null) {
            timer.cancel();
        }
        // Created on the UI thread, where the text change arrives, and passed to the timer task
        // for search to show.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Searching...");

        // Example: keystrokes at 0, 300 and 500 ms leave only the last timer, so one search fires
        // near 1250 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                search(dialog);
            }

        }, 750);

    }
}
