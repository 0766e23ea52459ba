/*
 * Manages the list of family members: adding one posts its name to the server and saves the
 * returned model locally, long-pressing one deletes it on the server and then locally, and tapping
 * one opens EditAllergiesActivity for it. A stored "is-fresh" preference marks first-run setup,
 * which changes the title, shows a Done button leading to MainActivity, and jumps straight to the
 * allergy editor after the first relative is added. Each request first sets a Cookie header from
 * the stored session cookie. The relative cursor is opened in onCreate, reopened in onResume if
 * onStop closed it, and replaced after each add or delete. The activity registers for the
 * application's data-ready callback and unregisters on destroy.
 */
package lantevio.clients.mgfm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.torverex.protocol.lib.Protocol;
import com.torverex.protocol.lib.ProtocolResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.ui.GlutenFreeDataReadyListener;
import lantevio.clients.mgfm.ui.RelativeEditorAdapter;

public class EditFamilyActivity extends SherlockListActivity implements OnClickListener, OnItemClickListener, GlutenFreeDataReadyListener {

	private EditText editText_newRelativeField;
	private CursorAdapter relativeAdapter;
	private Cursor relativeCursor;
	private RelativePersister relativePersister;
	private boolean isFresh = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_family);

		hideLoaderIfNotUpdating();
		((GlutenFreeApplication) getApplication()).registerDataReadyListener(this);
		// The preference defaults to true when it was never written, so a first launch starts in
		// setup mode.
		isFresh = getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).getBoolean("is-fresh", true);
		
		relativePersister = RelativePersister.getInstance();
		getSupportActionBar().setIcon(R.drawable.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (isFresh) {
			getSupportActionBar().setTitle("Set up your family");
		} else {
			getSupportActionBar().setTitle("Edit your family");
		}
		ListView view_relativeList = getListView();

		// The footer is added before setAdapter below, which older Android versions require for
		// list footers.
		View footerView = getLayoutInflater().inflate(R.layout.list_view_footer_edit_family, null);
		view_relativeList.addFooterView(footerView);

		view_relativeList.setOnItemClickListener(this);
		view_relativeList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View clickedView,
					int position, final long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(clickedView.getContext());
				// The id is the row id from the cursor adapter, used both to read the relative
				// here and to build the server path below.
				builder.setTitle(relativePersister.read(id).getName());
				// Item order matters: the click handler treats index 0 as Delete.
				String[] contextMenuItems = { "Delete", "Cancel" };
				builder.setItems(contextMenuItems, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               // Index 0 is "Delete"; "Cancel" only dismisses the dialog. The local
			               // row is removed and the list refreshed once the server has deleted
			               // the relative, as a new relative is saved only once the server has it.
			               if (which == 0) {
			        		   // A missing stored cookie gives a null header value.
			        		   Protocol.getInstance().addHeader("Cookie", getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).getString("session-cookie", null));
			        		   Protocol.getInstance().doDelete("/relative/" + String.valueOf(id), null, "application/json", new ProtocolResponse() {
			        				
			        				@Override
			        				public void handleResponse(HttpResponse response,
			        						int responseCode, String responseMessage) {
			        					if (responseCode == 200) {
			        						relativePersister.delete(relativePersister.read(id));
			        						relativeAdapter.changeCursor(relativePersister.getCursor());
			        						relativeAdapter.notifyDataSetChanged();
			        					}
			        				}
			        			});
			               }
			        }
			    });
				AlertDialog dialog = builder.create();
				dialog.show();
				// Returning true consumes the long press, so onItemClick is not also fired for
				// this row.
				return true;
			}
		});

		editText_newRelativeField = (EditText) findViewById(R.id.edit_text_new_relative);
		ImageButton button_newRelativeButton = (ImageButton) findViewById(R.id.button_add_relatives);
		button_newRelativeButton.setOnClickListener(this);
		
		relativeCursor = relativePersister.getCursor();
		// FLAG_REGISTER_CONTENT_OBSERVER lets the adapter react to content changes on the cursor.
		relativeAdapter = new RelativeEditorAdapter(this, relativeCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		view_relativeList.setAdapter(relativeAdapter);

		// Outside setup mode the Done button is hidden and the Up button is the way back.
		if (!isFresh)
			findViewById(R.id.button_done_editing_family).setVisibility(View.GONE);
		
		final EditFamilyActivity activity = this;
		findViewById(R.id.button_done_editing_family).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Finishing after starting MainActivity keeps Back from returning to this setup
				// screen.
				Intent i = new Intent(activity, MainActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	private void hideLoaderIfNotUpdating() {
		if (((GlutenFreeApplication) getApplication()).areIngredientsDownloaded) {
			findViewById(R.id.loading).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStop closes the cursor, so a resume after a stop must open a fresh one before
		// rebinding.
		if (relativeCursor.isClosed()) {
			relativeCursor = RelativePersister.getInstance().getCursor();
		}
		relativeAdapter.swapCursor(relativeCursor);
		relativeAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();
		// After changeCursor the adapter may hold a newer cursor than the field, so both are
		// closed.
		relativeAdapter.getCursor().close();
		relativeCursor.close();
	}

	@Override
	public void onClick(View view) {
		// The path is built from the stored user id, defaulting to 0; for id 7 the request goes to
		// "/user/7/relative".
		int currentUserId = getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).getInt("user-id", 0);
		// The stored flag is cleared now, but the isFresh field keeps its onCreate value until the
		// first successful add below.
		getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).edit().putBoolean("is-fresh", false).commit();

		Map<String, Object> params = new HashMap<String, Object>();
		// Whatever text is in the field is sent as the name, including an empty string.
		params.put("name", editText_newRelativeField.getText().toString());
		Protocol.getInstance().addHeader("Cookie", getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).getString("session-cookie", null));
		Protocol.getInstance().doPost("/user/" + String.valueOf(currentUserId) + "/relative", params, "application/json", new ProtocolResponse() {

			@Override
			public void handleResponse(HttpResponse response,
					int responseCode, String responseMessage) {
				// Only status 200 counts as success; any other code is logged and the typed name
				// stays in the field.
				switch (responseCode) {
				case 200:

					editText_newRelativeField.setText("");
					Log.d("MGFM", "Things");
					// The response body is parsed into a Relative and saved locally, so its id
					// comes from the server's copy.
					Relative newRelative = Relative.createModel(Relative.class, responseMessage);
					newRelative.save(relativePersister);
					relativeAdapter.notifyDataSetChanged();
					
					// Only the first success while in setup mode opens the allergy editor for the
					// new relative; the field is then set false so later adds stay here.
					if (isFresh) {
						EditFamilyActivity.this.getSharedPreferences("lantevio.clients.mgfm.preferences", MODE_PRIVATE).edit().putBoolean("is-fresh", false).commit();
						isFresh = false;
						Intent i = new Intent(EditFamilyActivity.this, EditAllergiesActivity.class);
						i.putExtra("relative", newRelative.getId());
						startActivity(i);
					}

					// A new cursor replaces the old one, which is closed, so the list shows the saved row.
					relativeAdapter.changeCursor(relativePersister.getCursor());
					relativeAdapter.notifyDataSetChanged();

					break;
				default:
					Log.d("MGFM", "Relative creation failed");
					break;
				}
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int position,
			long id) {
		Log.d("MGFM", clickedView.toString());
		Intent i = new Intent(this, EditAllergiesActivity.class);
		// The list row id is passed as the "relative" extra that EditAllergiesActivity reads with
		// getLongExtra.
		i.putExtra("relative", id);
		startActivity(i);
	}

	/**
	 * Called by the application when its data is ready, so the loader can be hidden while this
	 * screen is open.
	 */
	public void onDataReady() {
		hideLoaderIfNotUpdating();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((GlutenFreeApplication) getApplication()).unregisterDataReadyListener(this);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
