package lantevio.clients.mgfm;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lantevio.clients.mgfm.models.Ingredient;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.GlutenFreeDataReadyListener;

public class GlutenFreeApplication extends Application {
	private List<GlutenFreeDataReadyListener> dataReadyListeners = new LinkedList<GlutenFreeDataReadyListener>();
	public boolean areIngredientsDownloaded = false;
	private boolean isReceiverRegistered = false;

	
    @Override
    public void onCreate() {
    	super.onCreate();
		RelativePersister.getInstance(getApplicationContext()); // create the unique instance immediately on program load.
		IngredientPersister.getInstance(getApplicationContext()); // create the unique instance immediately on program load.
		AllergyPersister.getInstance(getApplicationContext()); // create the unique instance immediately on program load.
    }
	
	public void prepare(){
		if (!isReceiverRegistered) {
			registerReceiver(ingredientDownloadBroadcastReceiver, new IntentFilter(
					"lantevio.clients.mgfm.DOWNLOAD_INGREDIENTS"));
			isReceiverRegistered = true;
		}
	}
	
	public void registerDataReadyListener(GlutenFreeDataReadyListener listener){
		synchronized (this) {
			dataReadyListeners.add(listener);
		}
	}
	public void unregisterDataReadyListener(GlutenFreeDataReadyListener listener){
		synchronized (this) {
			dataReadyListeners.remove(listener); 
		}
	}
	
	private class StoreDataTask extends AsyncTask<String, Void, Void>{
		protected Void doInBackground(String... responses) {
	    	IngredientPersister ingredientPersister = IngredientPersister.getInstance();
			/**
			 * Delete all ingredients and get fresh new ones
			 */
			ingredientPersister.deleteAll();
			
			List<Ingredient> models = Ingredient.createModels(Ingredient.class, responses[0]);
			for(Ingredient i: models){
				i.save(ingredientPersister);
			}
			return null;
		}
		public void onPostExecute(Void arg){
			synchronized (GlutenFreeApplication.this) {
				areIngredientsDownloaded = true;
				for(GlutenFreeDataReadyListener l: dataReadyListeners){
					try{
						l.onDataReady();
					}catch(Exception e){
						// do nothing -- most likely the activity has quit prematurely
						// in that case the exception doesn't matter.
					}
				}
			}
			Log.d("MGFM", "DONE");
		}
	};
	
	private BroadcastReceiver ingredientDownloadBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {
			Map<String, String> headers = (Map<String, String>) intent
					.getSerializableExtra("headers");
			int status = intent.getIntExtra("status", 500);
			String response = intent.getStringExtra("response");

			switch (status) {
			case 200:
				/**
				 * Save the ingredients into the database and get the new etag
				 */
				Log.d("MGFM", "Got a 200");
				SharedPreferences prefs = getSharedPreferences(
						"lantevio.clients.mgfm.preferences", MODE_PRIVATE);
				prefs.edit()
						.putString("ingredients-etag", headers.get("Etag"))
						.commit();
		    	new StoreDataTask().execute(response);
		    	break;
			case 304:
				areIngredientsDownloaded = true;
				Log.d("MGFM", "Got a 304");
				synchronized (GlutenFreeApplication.this) {
					for(GlutenFreeDataReadyListener l: dataReadyListeners){
						l.onDataReady();
					}
				}

				/**
				 * Use our old ingredients. They are still up to date!
				 */
				break;
			default:
				Log.d("MGFM", "Got a " + String.valueOf(status));
				areIngredientsDownloaded = true;
				/**
				 * something went wrong -- use our old ingredients if we have them.
				 */
				synchronized (GlutenFreeApplication.this) {
					for(GlutenFreeDataReadyListener l: dataReadyListeners){
						l.onDataReady();
					}
				}
				break;
			}
		}
	};

	

}
