/*
 * Shows results from IngredientPersister.searchWithFamilyMembers for the text typed into a search
 * box in the host activity. Each text change restarts a 750 ms Timer, and its background thread
 * calls search, which saves the term to shared preferences, runs the query and posts the new
 * cursor to the adapter on the UI thread. onResume restores the saved term and searches at once,
 * so returning to the screen shows the last results. The cursor field is written by whichever
 * thread runs search and is closed in onStop.
 */
package lantevio.clients.mgfm.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import java.util.Timer;
import java.util.TimerTask;

import lantevio.clients.mgfm.R;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.ui.FamilySearchAdapter;

public class SearchByFamilyFragment
        extends SherlockListFragment implements TextWatcher {

    /**
     * Looked up through the activity in each onResume, so the view must exist in the activity's
     * window by then.
     */
    private EditText searchBox;

    private Cursor cursor;

    private CursorAdapter adapter;

    private IngredientPersister ingredientPersister;

    /**
     * Holds the pending delayed search; each text change replaces it, and onDestroy cancels it.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts without a cursor, and search supplies one later. search casts this to
        // FamilySearchAdapter, so the two types must change together.
        adapter = new FamilySearchAdapter(
                getActivity(),
                null,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search_by_family, container, false);
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        searchBox = (EditText)getActivity().findViewById(R.id.edit_text_search_ingredient);
        searchBox.addTextChangedListener(this);

        String lastSearch = getActivity().getSharedPreferences(
                "lantevio.clients.mgfm.preferences",
                Context.MODE_PRIVATE)
                .getString("current-search", "");
        // The watcher is already attached, so this setText also fires onTextChanged, which
        // schedules a delayed search.
        searchBox.setText(lastSearch);

        if(searchBox.getText().toString().length() > 0){
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Searching...");
            // Called on the UI thread here, so the runOnUiThread calls inside search run at once,
            // and the query runs on this thread.
            search(dialog);
        } else {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Not Searching...");
        }
        final InputMethodManager imm = (InputMethodManager)
                getListView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Tapping a result only hides the soft keyboard.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                imm.hideSoftInputFromWindow(
                        getListView().getWindowToken(),
                        0);

            }
        });
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {

            ingredientPersister = IngredientPersister.getInstance();
        } catch (ClassCastException e) {
        }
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

    @Override
    public void onActivityCreated(Bundle bundle){
        super.onActivityCreated(bundle);

        // The adapter exists by now because onCreate runs before onActivityCreated.
        getListView().setAdapter(adapter);

    }

    private void search(ProgressDialog dialog){
        String searchTerm = searchBox.getText().toString();
        // The raw term is saved before the empty-term replacement below, so the preference never
        // holds the dashes.
        getActivity().getSharedPreferences(
                "lantevio.clients.mgfm.preferences",
                Context.MODE_PRIVATE)
                .edit()
                .putString("current-search", searchTerm)
                .commit();
        // An empty term becomes a fixed run of dashes for both the query and setSearchText.
        if(searchTerm.equals(null) || (searchTerm.length() < 1)) {
            searchTerm = "---------";
        }
        final String searchTerm2 = searchTerm;
        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                dialog.show();
            }
        });
        // When called from onTextChanged this runs on the Timer thread, so the database work stays
        // off the UI thread.
        cursor = ingredientPersister.searchWithFamilyMembers(searchTerm);
        cursor.moveToFirst();

        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                ((FamilySearchAdapter)adapter).setSearchText(searchTerm2);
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
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        // Restart the delay so the search runs only once typing pauses.
        if(timer != null) {
            timer.cancel();
        }
        // Built on the UI thread, where the text change arrives, and handed to the task; search
        // only shows and hides it through runOnUiThread.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Searching...");

        // Example: keys typed at 0, 200 and 400 ms cancel the first two timers, so one search runs
        // at about 1150 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                search(dialog);
            }

        }, 750);
    }

}
