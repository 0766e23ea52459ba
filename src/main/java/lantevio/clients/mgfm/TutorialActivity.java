/*
 * Shows the tutorial with an HTML-formatted body and a button that opens the family editor, and
 * sets is-fresh on creation so MainActivity's onStart deletes relatives on each start until some
 * exist.
 */
package lantevio.clients.mgfm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class TutorialActivity extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_tutorial);
	    ((TextView) findViewById(R.id.textView2))
	    .setText(Html
	    		.fromHtml(
	    				getResources()
	    				.getText(
	    						R.string.tutorial_body)
	    						.toString()));
	    findViewById(R.id.button1).setOnClickListener(this);
	    // MainActivity sets this flag before opening the tutorial as well; writing it here keeps
	    // it on whenever this screen is created.
	    this.getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE)
	    .edit().putBoolean("is-fresh", true).commit();
    }

	@Override
	public void onClick(View clickedView) {
		Intent i = new Intent(this, EditFamilyActivity.class);
		// The tutorial stays under the editor, so Back from the editor returns here.
		startActivity(i);
		
	}
}
