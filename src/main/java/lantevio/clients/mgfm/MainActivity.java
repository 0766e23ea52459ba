/*
 * Acts as the app's hub screen: on creation it clears the stored search, points the shared
 * Protocol client at the configured backend, starts an ingredient download if the application has
 * none yet, then routes the user by stored preferences. Without a session cookie it hands off to
 * the register-or-login screen. With a cookie but no saved relatives it marks the install fresh
 * and opens the tutorial. Otherwise it builds two action-bar tabs whose GlutenFreeTabListener
 * instances swap the search fragments in and out. Screens share state through one private
 * preferences file with keys such as session-cookie, new-user and is-fresh, and returning from the
 * family editor started for a result pushes every stored relative to the backend through
 * SaveRelativesTask.
 */
package lantevio.clients.mgfm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torverex.protocol.lib.Protocol;
import com.torverex.protocol.lib.ProtocolResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import lantevio.clients.mgfm.fragments.SearchByFamilyFragment;
import lantevio.clients.mgfm.fragments.SearchByIngredientFragment;
import lantevio.clients.mgfm.models.Ingredient;
import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.Persister;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.GlutenFreeDataReadyListener;
import lantevio.clients.mgfm.ui.PersisterProvider;

public class MainActivity extends SherlockFragmentActivity 
							implements GlutenFreeDataReadyListener, PersisterProvider<Ingredient> {
	
	/**
	 * Creates its fragment on first selection, or takes over the one restored under its tag, then
	 * detaches and reattaches that same instance, so a fragment keeps its state across tab switches.
	 */
	public static class GlutenFreeTabListener<T extends Fragment> 
		implements ActionBar.TabListener {
		
		/**
		 * Null until the first selection, unless the constructor found a fragment under the tag;
		 * once set, the listener reuses the same instance for as long as it lives.
		 */
		private Fragment fragment;
		private final Activity parentActivity;
		private final String fragmentTag;
		private final Class<T> fragmentClass;
		
		public GlutenFreeTabListener(Activity activity, String tag, 
									Class<T> cls) {
			parentActivity = activity;
			fragmentTag = tag;
			fragmentClass = cls;
			// After a configuration change the fragment manager brings fragments back by itself,
			// so any restored fragment that is still attached is detached here; only the tab that
			// gets selected then reattaches its own, and both search screens are never shown at
			// once.
			FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
			fragment = manager.findFragmentByTag(tag);
			if(fragment != null && !fragment.isDetached()) {
				manager.beginTransaction().detach(fragment).commit();
			}
		}

		@Override // ActionBar.TabListener interface
		public void onTabSelected(ActionBar.Tab tab,
				FragmentTransaction ft) {
			// Fragment.instantiate builds the class through its no-argument constructor, and the
			// fragment is added to the window's content area under the tag, so a later constructor
			// can find it again with findFragmentByTag.
			if(fragment == null) {
				fragment = Fragment.instantiate(parentActivity, 
												fragmentClass.getName());
				ft.add(android.R.id.content, fragment, fragmentTag);
			} else {
				ft.attach(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The fragment is null until this tab has been selected once, unless one was restored.
			if(fragment != null)
				ft.detach(fragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}
		
	}
	
	/**
	 * Fragments fetch this through getPersister, which is why onCreate assigns it before anything
	 * else.
	 */
	private Persister<Ingredient> ingredientPersister;
	private RelativePersister relativePersister;
	
	/**
	 * Logging out writes the not-logged-in marker instead of removing the key, and onCreate
	 * compares the cookie against that same marker, which is also its default when the key is
	 * missing, so both cases route to the choice screen.
	 */
	private void logOut() {
		this.getSharedPreferences("lantevio.clients.mgfm.preferences", 
				MODE_PRIVATE).edit()
				.putString("session-cookie",
						"not-logged-in").commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, because the search fragments that it restores ask for the
		// ingredient persister as they attach.
		ingredientPersister = 
				IngredientPersister.getInstance();
		super.onCreate(savedInstanceState);
        
        // Tab navigation is switched on here, before any tabs are added further down.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setLogo(R.drawable.logo);
        // An empty title leaves only the logo in the bar.
        getSupportActionBar().setTitle("");
        
        // Clear the current search
        
        getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE)
        .edit()
        .putString("current-search",
        		"")
        .commit();
        
		// The base URL comes from the backend-url preference, with a built-in default when the key
		// is absent; it is set before initiateIngredientDownload, whose request path is relative
		// to it.
		Protocol.getInstance().setBaseUrl(getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).getString("backend-url", "https://backend.example"));
		Protocol.getInstance().setDebug(true);
		// Code here to download ingredients
		if(!((GlutenFreeApplication) getApplication()).areIngredientsDownloaded) {
			((GlutenFreeApplication) getApplication()).prepare();
			// The application's flag is checked first, so an activity created again after a
			// finished download does not start another one.
			initiateIngredientDownload();
		}
        
		// A missing cookie reads as the marker too, so a first launch also goes to the choice
		// screen.
		if(getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE)
				.getString("session-cookie", "not-logged-in")
				.equals("not-logged-in")) {
			Intent i = new Intent(this, RegisterLoginChoiceActivity.class);
			// NO_ANIMATION suppresses the transition and CLEAR_TOP drops any activities above an
			// existing instance of the target; the finish call after it keeps Back from returning
			// to this activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			this.finish();
		} else {
			// The relative persister is set only on the logged-in path.
			relativePersister = 
					RelativePersister.getInstance();
			/*
			 * If the user just signed up, clean out old data.
			 */
			if(getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE)
					.getBoolean("new-user", false)) {
				// After a sign-up, relatives left over from an earlier account are deleted, then
				// new-user is cleared so this happens once per registration.
				relativePersister.deleteAll();
				getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE)
				.edit()
				.putBoolean("new-user", false)
				.commit();
			}
			// If there are no relatives, prompt the user to add one.
			if(relativePersister.readAll().size() == 0) {
				// Setting is-fresh makes onStart delete relatives on each start until some exist
				// and the else branch below clears the flag.
				SharedPreferences.Editor editor = this.getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).edit();
				editor.putBoolean("is-fresh", true);
				editor.commit();
				Intent i = new Intent(this, TutorialActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(i);
				this.finish();
			} else {
				// With relatives stored the install is no longer fresh, so onStart leaves them
				// alone.
				getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE)
				.edit()
				.putBoolean("is-fresh", false)
				.commit();
		        ((GlutenFreeApplication) getApplication())
		        		.registerDataReadyListener(this);
		        ActionBar.Tab ingredientSearchTab = getSupportActionBar().newTab();
		        ActionBar.Tab familySearchTab = getSupportActionBar().newTab();
		        ingredientSearchTab.setText("Ingredients");
		        familySearchTab.setText("Family");
		        // Each tab gets its own listener and fragment tag; the two tag strings differ so
		        // each listener finds only its own fragment after a restore.
		        ingredientSearchTab.setTabListener(
		        	new GlutenFreeTabListener<SearchByIngredientFragment>(this, 
						"ingredientSearchTab", 
						SearchByIngredientFragment.class));
		        familySearchTab.setTabListener(
		        	new GlutenFreeTabListener<SearchByFamilyFragment>(this, 
						"familySearchTab", 
						SearchByFamilyFragment.class));
		        // Adding the first tab with setSelected true fires its listener's onTabSelected,
		        // which creates or attaches the ingredient search fragment; the select call that
		        // follows targets that already selected tab.
		        getSupportActionBar().addTab(ingredientSearchTab, true);
		        getSupportActionBar().addTab(familySearchTab);
		        ingredientSearchTab.select();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("MGFM", "OH MY GOD I'M STARTING");
		// Checked on every start: while is-fresh is true, all stored relatives are deleted.
		if(getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE)
				.getBoolean("is-fresh", false)) {
					Log.d("MGFM", "IMMA DELETE ERRYBODY");
					relativePersister.deleteAll();
		}
	}
	
	/**
	 * Without a network nothing is sent and the application's downloaded flag keeps its value.
	 */
	private void initiateIngredientDownload() {
		if(Protocol.getInstance().isNetworkAvailable(this)) {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, String> headers = new HashMap<String, String>();
			// The last stored entity tag goes out as If-None-Match, so the server can report that
			// the ingredient list is unchanged instead of sending it again.
			headers.put("If-None-Match", getSharedPreferences("lantevio.clients.mgfm.preferences", 
				MODE_PRIVATE).getString(
					"ingredients-etag", ""));
			((GlutenFreeApplication) getApplication())
					.areIngredientsDownloaded = false;
			
			// Unlike the other requests here, this one hands the client the activity and an Intent
			// with a custom action instead of a ProtocolResponse callback; the flag cleared just
			// before lets other screens keep their loaders visible in the meantime.
			Protocol.getInstance().doGet("/ingredient", headers, params, "application/json", this, 
				new Intent(
					"lantevio.clients.mgfm.DOWNLOAD_INGREDIENTS"));
		}
	}
	
	private void registerReciever() {
		
	}

	private void unregisterReciever() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registerDataReadyListener call in onCreate, though it runs even when
		// onCreate left early without registering.
		super.onDestroy();
		((GlutenFreeApplication) getApplication()).unregisterDataReadyListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    getSupportMenuInflater().inflate(R.menu.activity_main, menu);
	    return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Both settings entries open the family editor, but only user_settings starts it for a
		// result, so only returning from that one reaches onActivityResult and the relative
		// upload.
		case R.id.menu_settings:
			Intent i = new Intent(this, EditFamilyActivity.class);
			startActivity(i);
			break;
		case R.id.user_settings:
			Intent i2 = new Intent(this, EditFamilyActivity.class);
			startActivityForResult(i2, 0);
			break;
		// The cookie is overwritten first, then finish keeps Back from returning to the tabs.
		case R.id.log_out:
			// Clear session
			logOut();
			
			// Kick them out of the activity
			Intent intent = new Intent(this, RegisterLoginChoiceActivity.class);
			startActivity(intent);
			finish();
			
			break;
		}
		
		// Every item, handled above or not, is also passed to the superclass, whose answer is
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Converts relatives to JSON on a background thread, then sends one PUT per relative from
	 * onPostExecute on the main thread.
	 */
	static class SaveRelativesTask
		extends AsyncTask<Relative, Integer, JSONObject[]> {
			private SaveRelativesTask() {
				
			}
			
			@Override
			protected JSONObject[] doInBackground(Relative... relativeArray) {
				// Slot i of the output holds relative i's JSON; an empty input gives an empty
				// array, and then no requests are sent.
				JSONObject[] relativeJSONs = 
							new JSONObject[relativeArray.length];
				Log.d("MGFM", String.valueOf(relativeJSONs.length));
				for(int i = 0; i < relativeArray.length; i++) {
					Log.d("MGFM", "THINGS - " + String.valueOf(i));
					relativeJSONs[i] = 
						relativeArray[i].toJSON(RelativePersister
										.getInstance());
				}
				
				return relativeJSONs;
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
				
			}
			
			@Override
			protected void onPostExecute(JSONObject[] results) {
				// A JSON entry without a numeric id makes getLong throw, and the catch ends the
				// loop there, so relatives after it are not sent.
				try {
					for(int i = 0; i < results.length; i++) {
						// Each PUT goes to /relative/ followed by the id read from the JSON, so id
						// 42 gives /relative/42; the response handler does nothing with the reply.
						Protocol.getInstance()
								.doPut(
										"/relative/" +
										String.valueOf(
											results[i].getLong("id")), 
										results[i], 
										"application/json", 
										new ProtocolResponse() {
											@Override
											public void handleResponse(HttpResponse resp, int status, String content) {
												
											}
										});
					}
				} catch(Exception e) {
					
				}
			}
	
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request or result code, including a cancelled editor, and reads relatives
		// from local storage rather than from the returned Intent.
		List<Relative> relatives = RelativePersister.getInstance().readAll();
		
		// The stored session cookie is added as a header on the shared client before the PUTs, so
		// they go out with the logged-in session.
		Protocol.getInstance()
			.addHeader(
				"Cookie", 
				this.getSharedPreferences("lantevio.clients.mgfm.preferences", 
						MODE_PRIVATE).getString(
				"session-cookie", null));
		
		// Sized to the list, so toArray fills this array in place rather than allocating another.
		Relative[] relativeArray = new Relative[relatives.size()];
		
		if(Protocol.getInstance().isNetworkAvailable(this))
			new SaveRelativesTask().execute(relatives.toArray(relativeArray));
	}
	
	@Override
	public void onDataReady() {
		
	}

	@Override
	public Persister<Ingredient> getPersister() {
		// Returns the instance assigned at the top of onCreate, which is ready before any restored
		// fragment asks for it.
		return ingredientPersister;
	}

}
