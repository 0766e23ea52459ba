/*
 * Creates an account and then signs in with it: once the two password fields match, it posts the
 * email and password to /user and, on status 200, posts the same pair to /session. A successful
 * login stores the first Set-Cookie header as session-cookie, the user id from the JSON body, and
 * the new-user and is-fresh flags, then opens MainActivity, which reads those keys to clear old
 * relatives and route to the tutorial. A non-cancelable progress dialog covers each attempt.
 */
package lantevio.clients.mgfm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.torverex.protocol.lib.Protocol;
import com.torverex.protocol.lib.ProtocolResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SherlockActivity 
implements OnClickListener {
	/**
	 * Neither button field is assigned in this class, so in onClick no clicked view equals them.
	 */
	View goToLoginButton;
	View goToRegisterButton;
	ProgressDialog mDialog;
	boolean isUpdated = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		this.getSupportActionBar().hide();
		
		View registerButton = findViewById(
				R.id.button_register);
		
		// Only the register button gets this listener, so onClick is reached from that button
		// alone.
		registerButton.setOnClickListener(this);
		
		mDialog = new ProgressDialog(this);
		
		isUpdated = ((GlutenFreeApplication) getApplication()).areIngredientsDownloaded;
	}
	
	
	@Override 
	public void onClick(View clickedView) {
		if(clickedView.equals(goToRegisterButton)) {
			Intent i = new Intent(this, RegisterActivity.class);
			startActivity(i);
		} else if(clickedView.equals(goToLoginButton)) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		} else {
			final EditText emailField = 
					(EditText) findViewById(
							R.id.edit_text_email_register);
			final EditText passwordField = 
					(EditText) findViewById(
							R.id.edit_text_password_register);
			
			final EditText passwordConfirmField = 
					(EditText) findViewById(
							R.id.edit_text_confirm_password_register);
			
			
			
			// On a mismatch only a toast appears; no request is sent and the dialog is not shown.
			if(!passwordField.getText().toString()
					.equals(
							passwordConfirmField
							.getText().toString())) {
				Toast.makeText(this, 
						"Passwords did not match.",
						Toast.LENGTH_SHORT).show();
			} else {
				mDialog.setMessage("Loading...");
				// The non-cancelable dialog blocks input until the requests end, on failure or success.
				mDialog.setCancelable(false);
				mDialog.show();
				
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("email", emailField.getText().toString());
				params.put("password", passwordField.getText().toString());

				if(Protocol.getInstance().isNetworkAvailable(this))
					Protocol.getInstance().doPost("/user", params, "application/json", new ProtocolResponse() {
						public void handleResponse(HttpResponse response, int status, String content) {
							// The /session request is made only inside this success branch, so
							// login is attempted only after the account was created.
							if(status == 200)  {
								// The text is read again from the captured views when the callback
								// runs, so it is whatever the fields hold at that moment.
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("email", emailField.getText().toString());
								params.put("password", passwordField.getText().toString());
								
								Protocol.getInstance().doPost("/session", params, "application/json", new ProtocolResponse() {
									public void handleResponse(HttpResponse response, int status, String content) {
										if(status != 200) {
											mDialog.dismiss();
											Toast.makeText(RegisterActivity.this, "Login failed with status: " + status, Toast.LENGTH_SHORT).show();
											return;
										}
										// The first Set-Cookie header is stored as sent;
										// MainActivity treats any value other than not-logged-in
										// as a live session.
										SharedPreferences.Editor prefsEditor = getSharedPreferences(
												"lantevio.clients.mgfm.preferences", MODE_PRIVATE)
												.edit()
												.putString("session-cookie", 
														response.getFirstHeader("Set-Cookie").getValue());
										// If the body is not JSON or lacks an integer id, the user
										// id and both flags are skipped, but the cookie is still
										// committed below.
										try {
											prefsEditor.putInt("user-id", 
													new JSONObject(content)
													.getInt("id"));
											prefsEditor.putBoolean("new-user", true);
											prefsEditor.putBoolean("is-fresh", true);
										} catch(JSONException e) {
											e.printStackTrace();
										}
										// One commit writes every staged key together.
										prefsEditor.commit();
										mDialog.dismiss();
										Intent i = new Intent(RegisterActivity.this, MainActivity.class);
										startActivity(i);
									}
								});
							} else {
								// A non-200 from /user ends here with no login attempt.
								mDialog.dismiss();
								Toast.makeText(RegisterActivity.this, "Register failed with status: " + status 
										+ ", please contact customer support support@help.example", Toast.LENGTH_SHORT).show();
							}
						}
					});
				else {
					// Without a network the dialog shown above is dismissed at once and nothing is
					// sent.
					mDialog.dismiss();
					Toast.makeText(getApplicationContext(), 
							"You must have an active internet connection to register.", 
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
