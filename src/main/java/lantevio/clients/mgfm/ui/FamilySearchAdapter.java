/*
 * Binds search-result rows whose text is a bold value from cursor column 1, a dash, then the name
 * from column 2 with the search text bolded. The caller sets the search text with setSearchText
 * before rows are bound; until then it is null and names are shown unchanged.
 */
package lantevio.clients.mgfm.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Pattern;

import lantevio.clients.mgfm.R;

public class FamilySearchAdapter extends CursorAdapter {

	private String searchText = null;
	private Resources resources;

	public FamilySearchAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		resources = context.getResources();
	}

	public void setSearchText(String txt) {
		this.searchText = txt;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {

		String name = cursor.getString(2);

		// Bold every occurrence of the search text at the start of a word
		Pattern matchPattern = Pattern.compile("(\\s{1,}" + Pattern.quote(String.valueOf(searchText)) + ")",
				Pattern.CASE_INSENSITIVE);
		// Both patterns quote the search text, so regex characters in it match literally; while it
		// is null they are built from the string "null" but never applied.
		Pattern matchPatternStart = Pattern.compile("^(" + Pattern.quote(String.valueOf(searchText)) + ")",
				Pattern.CASE_INSENSITIVE);

		if (searchText != null) {
			// Group 1 includes the leading whitespace, so searching "an" turns the name "Jo Ann"
			// into "Jo<b> An</b>n".
			name = matchPattern.matcher(name).replaceAll("<b>$1</b>");
			name = matchPatternStart.matcher(name).replaceAll("<b>$1</b>");
		}

		TextView view2 = (TextView) view
				.findViewById(R.id.text_search_relative_ingredient);

		view2.setText(Html.fromHtml("<b>" + cursor.getString(1) + "</b> - "
				+ name));

	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(ctx).inflate(
				R.layout.list_item_search_family, null);

	}

}
