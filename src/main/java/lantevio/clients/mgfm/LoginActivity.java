/*
 * Signs the user in against the /session endpoint. Once both the login reply and the application's
 * ingredient download are in, it replaces the stored relatives and shows a disclaimer before
 * opening MainActivity. Either event can arrive first: if login finishes first, the reply body is
 * kept in content until onDataReady fires, and if the data is already ready, the click handler
 * finishes the job itself. The activity registers as a data-ready listener on creation and
 * unregisters on destroy.
 */
package lantevio.clients.mgfm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.torverex.protocol.lib.Protocol;
import com.torverex.protocol.lib.ProtocolResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.GlutenFreeDataReadyListener;

public class LoginActivity extends SherlockActivity implements OnClickListener,
		GlutenFreeDataReadyListener {
	View goToLoginButton;
	View goToRegisterButton;
	ProgressDialog mDialog;
	/**
	 * True once ingredients are downloaded; read from the application in onCreate and set again by
	 * onDataReady.
	 */
	boolean isUpdated = false;
	/**
	 * Holds a successful login body while ingredient data is still pending; an empty string means
	 * no login is waiting.
	 */
	String content = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().hide();

		mDialog = new ProgressDialog(this);
	
		findViewById(R.id.button_login).setOnClickListener(this);

		((GlutenFreeApplication) getApplication())
				.registerDataReadyListener(this);
		// Read after registering the listener, so a download that completes later still reaches
		// this activity through onDataReady.
		isUpdated = ((GlutenFreeApplication) getApplication()).areIngredientsDownloaded;

	}

	public void onClick(View clickedView) {
		if (clickedView.equals(goToRegisterButton)) {
			Intent i = new Intent(this, RegisterActivity.class);
			startActivity(i);
		} else if (clickedView.equals(goToLoginButton)) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		} else {
			/**
			 * User tried to login
			 */
			EditText emailField = (EditText) findViewById(R.id.edit_text_email_login);
			EditText passwordField = (EditText) findViewById(R.id.edit_text_password_login);
			mDialog.setMessage("Loading...");
			mDialog.setCancelable(false);
			// Not cancelable, so the dialog stays until a failed login, a missing connection or
			// the finishing step dismisses it.
			mDialog.show();

			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("email", emailField.getText().toString());
			params.put("password", passwordField.getText().toString());
			if(Protocol.getInstance().isNetworkAvailable(this)){
				Protocol.getInstance().doPost("/session", params,
						"application/json", new ProtocolResponse() {
	
							@Override
							public void handleResponse(HttpResponse response,
									int status, final String content) {
								// Only 200 counts as success; any other status, such as 401,
								// dismisses the dialog and shows that status in a toast.
								if (status == 200) {
									// Saves the Set-Cookie header as the session cookie and, if
									// the body parses, its id as user-id; the edits are committed
									// even when the id cannot be read.
									final SharedPreferences.Editor prefsEditor = getSharedPreferences(
											"lantevio.clients.mgfm.preferences", MODE_PRIVATE)
											.edit()
											.putString(
													"session-cookie",
													response.getFirstHeader(
															"Set-Cookie").getValue());
									try {
										prefsEditor.putInt("user-id", new JSONObject(content).getInt("id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									prefsEditor.commit();
									// Ingredient data is already present, so login finishes right
									// away; otherwise the body is kept in content for onDataReady.
									if (LoginActivity.this.isUpdated) {
	
										saveRelatives(content);
										
										mDialog.dismiss();
										final Intent i = new Intent(LoginActivity.this, MainActivity.class);
										
										ScrollView s = new ScrollView(LoginActivity.this);
										TextView v = new TextView(LoginActivity.this);
										v.setPadding(20, 20, 20, 20);
										v.setTextColor(Color.WHITE);
										v.setTextSize(20);
										s.addView(v);
										
										AlertDialog.Builder builder= new AlertDialog.Builder(LoginActivity.this);
										builder.setTitle("Disclaimer");
										builder.setView(s);
										v.setText(Html.fromHtml(LoginActivity.this.getResources().getText(R.string.disclaimer_body).toString()));
										builder.setPositiveButton("Ok",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {

														// MainActivity opens only after the user accepts the
														// disclaimer, which cannot be dismissed any other
														// way.
														startActivity(i);
													}
												})
												.setCancelable(false);
										
										builder.show();
	
									} else {
										LoginActivity.this.content = content;
									}
	
								} else {
									mDialog.dismiss();
									Toast.makeText(LoginActivity.this,
											"Login failed with status: " + status,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}else{
				mDialog.dismiss();
				Toast.makeText(getApplicationContext(), "You must have an active internet connection to log in.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onDataReady() {
		isUpdated = true;
		// Data became ready before any successful login, so there is nothing to finish yet; a
		// later login will see isUpdated and finish on its own.
		if (content.length() > 0) {
			saveRelatives(content);
			
		} else {
			return;
		}

		mDialog.dismiss();
		final Intent i = new Intent(LoginActivity.this, MainActivity.class);
		
		ScrollView s = new ScrollView(LoginActivity.this);
		TextView v = new TextView(LoginActivity.this);
		v.setPadding(20, 20, 20, 20);
		v.setTextSize(20);
		s.addView(v);
		
		AlertDialog.Builder builder= new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("Disclaimer");
		builder.setView(s);
		v.setText(Html.fromHtml(LoginActivity.this.getResources().getText(R.string.disclaimer_body).toString()));
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						startActivity(i);
					}
				})
				.setCancelable(false);
		
		builder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((GlutenFreeApplication) getApplication()).unregisterDataReadyListener(this);
	}
	
	private void saveRelatives(String content){
		/**
		 * Replace the stored family members with the ones from the login response.
		 */
		RelativePersister relativePersister = RelativePersister
				.getInstance();		
		// Existing relatives are deleted before parsing, so a reply without a valid relatives
		// array leaves none stored.
		relativePersister.deleteAll();
		List<Relative> relatives = null;
		try {
			// Only the relatives array of the login reply is turned into models.
			relatives = Relative.createModels(Relative.class, new JSONObject(content).getJSONArray("relatives").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (relatives == null) {
			return;
		}
		
		for(Relative r: relatives){
			r.save(relativePersister);
		}
	}

}
