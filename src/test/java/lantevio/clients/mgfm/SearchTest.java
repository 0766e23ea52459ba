/*
 * Robolectric tests that type into MainActivity's search box on both tabs and check the list rows
 * the search produces. The search helper records the adapter's cursor, types the text, waits until
 * the adapter holds another cursor and the "current-search" preference equals the text, then
 * returns the list's child views. The ingredient tab's rows are turned into strings such as
 * "Casein (2) milk" for comparison. Each test signs up with a family, builds and recreates the
 * activity, searches, and ends by destroying the activity while a typed search is still pending.
 */
package lantevio.clients.mgfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.android.controller.ActivityController;

/** Search by ingredient and by family member, on the main screen's two tabs. */
public class SearchTest extends AppTest {

	/** Types into the visible tab's search box and waits for the list that its search swaps in. */
	private List<View> search(MainActivity main, String text) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		// The old cursor is kept so the wait can tell this search's result apart from the list
		// that was showing before typing.
		Cursor before = adapter.getCursor();
		((EditText) main.findViewById(R.id.edit_text_search_ingredient)).setText(text);
		// Both conditions are required: a cursor swap alone could come from an earlier text, so
		// the preference ties the swap to this text.
		waitFor("the search for " + text, () -> adapter.getCursor() != before
				&& text.equals(prefs().getString("current-search", null)));
		// The old cursor is null when nothing had been searched yet.
		assertTrue("the old cursor is closed", before == null || before.isClosed());
		rows(list);
		List<View> rows = new ArrayList<View>();
		// Child views cover only the rows the ListView has built, not every row of the cursor.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String ingredientRow(View row) {
		ImageView icon = (ImageView) row.findViewById(R.id.imageView1);
		// The " milk" suffix is added only when Robolectric records the icon as created from
		// R.drawable.milk, e.g. "Casein (2) milk".
		return text(row, R.id.text_ingredient_name_search_ingredient) + " ("
				+ text(row, R.id.text_ingredient_family_member_count_search_ingredient) + ")"
				+ (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.milk ? " milk" : "");
	}

	/** Leaves the main screen while a search waits for its delay: no thread may crash. */
	private void leaveWhileASearchWaits(ActivityController<MainActivity> controller) throws InterruptedException {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A one-element array lets the lambda, which may capture only effectively final locals,
		// store the last uncaught throwable.
		Throwable[] crash = { null };
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		((EditText) controller.get().findViewById(R.id.edit_text_search_ingredient)).setText("b");
		// Typing "b" queues a delayed search, and the activity is destroyed before that delay can
		// have run.
		controller.pause().stop().destroy();
		// The 1500 ms sleep lets the pending search fire after destruction, so a crash on another
		// thread reaches the handler.
		Thread.sleep(1500);
		// The previous handler is restored before asserting, so a failure does not leave the
		// handler replaced for later tests.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(String.valueOf(crash[0]), crash[0]);
	}

	@Test
	public void ingredientSearchMatchesWordStartsOfAllergicIngredientsAndOpensTheirRelatives() throws Exception {
		signUpWithFamily("ann@example.org");
		// Each test runs against a recreated activity, so the searches go through the
		// state-restoring path.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
		MainActivity main = controller.get();
		List<View> rows = search(main, "ca");
		// Cashew and Crab also start with "ca", but nobody is allergic to them.
		assertEquals("[Caramel Color* (1) milk, Casein (2) milk]", ingredientRowsOf(rows));
		Spanned casein = (Spanned) ((TextView) rows.get(1).findViewById(R.id.text_ingredient_name_search_ingredient)).getText();
		// Only the first bold span is checked; it must cover exactly the typed prefix "Ca" of
		// "Casein".
		StyleSpan bold = casein.getSpans(0, casein.length(), StyleSpan.class)[0];
		assertEquals("Ca", casein.subSequence(casein.getSpanStart(bold), casein.getSpanEnd(bold)).toString());

		assertEquals("a later word matches", "[Caramel Color* (1) milk]", ingredientRowsOf(search(main, "col")));
		assertEquals("the middle of a word does not", "[]", ingredientRowsOf(search(main, "sein")));

		// "cas" leaves Casein as the only row, so position 0 with id CASEIN is the row clicked.
		search(main, "cas");
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, CASEIN);
		ListAllergicRelativesActivity relatives = next(ListAllergicRelativesActivity.class);
		assertEquals("Casein", relatives.getSupportActionBar().getTitle());
		// The ingredient's icon reaches the relatives screen through the "allergy-icon" extra; its
		// default of 0 would fail here.
		assertEquals(R.drawable.milk, relatives.getIntent().getIntExtra("allergy-icon", 0));
		ListView names = rows(relatives.getListView());
		assertEquals("Bob", text(names.getChildAt(0), R.id.textView1));
		assertEquals("Cy", text(names.getChildAt(1), R.id.textView1));
		leaveWhileASearchWaits(controller);
	}

	private static String ingredientRowsOf(List<View> rows) {
		List<String> shown = new ArrayList<String>();
		for (View row : rows) {
			shown.add(ingredientRow(row));
		}
		return shown.toString();
	}

	@Test
	public void familySearchListsEachRelativeWithTheirMatchingIngredients() throws Exception {
		signUpWithFamily("ann@example.org");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
		MainActivity main = controller.get();
		// Exactly one child under the content view shows that recreation did not stack a second
		// tab's view.
		assertEquals("one tab's view after recreation", 1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
		main.getSupportActionBar().setSelectedNavigationItem(1);
		// Idling the main looper lets the switch to the second tab finish before its search box is
		// used.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = new ArrayList<String>();
		for (View row : search(main, "ca")) {
			shown.add(text(row, R.id.text_search_relative_ingredient));
		}
		// Each relative's row joins the name with that relative's ingredients matching "ca", in
		// the order shown.
		assertEquals(Arrays.asList("Bob - Casein, Caramel Color*", "Cy - Casein"), shown);
		List<View> whey = search(main, "whey");
		assertEquals("a relative with no match is left out", 1, whey.size());
		assertEquals("Bob - Whey Powder", text(whey.get(0), R.id.text_search_relative_ingredient));
		leaveWhileASearchWaits(controller);
	}
}
