package lantevio.clients.mgfm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 10 and 11: search by ingredient and by family member, on the main screen's two tabs. */
public class SearchTest extends AppTest {

	/** Types into the visible tab's search box and waits for the list that its search swaps in. */
	private List<View> search(MainActivity main, String text) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		Cursor before = adapter.getCursor();
		((EditText) main.findViewById(R.id.edit_text_search_ingredient)).setText(text);
		waitFor("the search for " + text, () -> adapter.getCursor() != before
				&& text.equals(prefs().getString("current-search", null)));
		rows(list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String ingredientRow(View row) {
		ImageView icon = (ImageView) row.findViewById(R.id.imageView1);
		return text(row, R.id.text_ingredient_name_search_ingredient) + " ("
				+ text(row, R.id.text_ingredient_family_member_count_search_ingredient) + ")"
				+ (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.milk ? " milk" : "");
	}

	@Test
	public void ingredientSearchMatchesWordStartsOfAllergicIngredientsAndOpensTheirRelatives() {
		MainActivity main = signUpWithFamily("ann@example.org");
		List<View> rows = search(main, "ca");
		// Cashew and Crab also start with "ca", but nobody is allergic to them.
		assertEquals("[Caramel Color* (1) milk, Casein (2) milk]", ingredientRowsOf(rows));
		Spanned casein = (Spanned) ((TextView) rows.get(1).findViewById(R.id.text_ingredient_name_search_ingredient)).getText();
		StyleSpan bold = casein.getSpans(0, casein.length(), StyleSpan.class)[0];
		assertEquals("Ca", casein.subSequence(casein.getSpanStart(bold), casein.getSpanEnd(bold)).toString());

		assertEquals("a later word matches", "[Caramel Color* (1) milk]", ingredientRowsOf(search(main, "col")));
		assertEquals("the middle of a word does not", "[]", ingredientRowsOf(search(main, "sein")));

		search(main, "cas");
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, CASEIN);
		ListAllergicRelativesActivity relatives = next(ListAllergicRelativesActivity.class);
		assertEquals("Casein", relatives.getSupportActionBar().getTitle());
		assertEquals(R.drawable.milk, relatives.getIntent().getIntExtra("allergy-icon", 0));
		ListView names = rows(relatives.getListView());
		assertEquals("Bob", text(names.getChildAt(0), R.id.textView1));
		assertEquals("Cy", text(names.getChildAt(1), R.id.textView1));
	}

	private static String ingredientRowsOf(List<View> rows) {
		List<String> shown = new ArrayList<String>();
		for (View row : rows) {
			shown.add(ingredientRow(row));
		}
		return shown.toString();
	}

	@Test
	public void familySearchListsEachRelativeWithTheirMatchingIngredients() {
		signUpWithFamily("ann@example.org");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		assertEquals("one tab's view after recreation", 1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = new ArrayList<String>();
		for (View row : search(main, "ca")) {
			shown.add(text(row, R.id.text_search_relative_ingredient));
		}
		assertEquals(Arrays.asList("Bob - Casein, Caramel Color*", "Cy - Casein"), shown);
	}
}
