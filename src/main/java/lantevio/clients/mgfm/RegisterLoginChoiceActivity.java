/*
 * Shows a start screen with the action bar hidden and two buttons that open registration or login;
 * MainActivity routes here when no session is stored.
 */
package lantevio.clients.mgfm;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;

public class RegisterLoginChoiceActivity extends SherlockActivity implements OnClickListener {
	
	View goToLoginButton;
	View goToRegisterButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_login_choice);
		
		this.getSupportActionBar().hide();
		
		goToRegisterButton = findViewById(R.id.button_go_to_register);
		goToLoginButton = findViewById(R.id.button_go_to_login);
		
		goToRegisterButton.setOnClickListener(this);
		goToLoginButton.setOnClickListener(this);
		
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		Window window = getWindow();
		// Use a 32-bit window format
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override 
	public void onClick(View clickedView) {
		Intent i = null;
		if(clickedView.equals(goToRegisterButton)) 
			i = new Intent(this, RegisterActivity.class);
		else if(clickedView.equals(goToLoginButton)) 
			i = new Intent(this, LoginActivity.class);
		// This screen is not finished, so Back from either form returns to it.
		startActivity(i);
	}

}
