package lantevio.clients.mgfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tutorial, family, allergies, ingredients, a relative's allergies, upload. */
public class FamilyTest extends AppTest {

	/**
	 * Id of an ingredient in stubs/ingredients.json. Its allergy is on row 5 of the allergy list,
	 * with the soybean icon and three ingredients.
	 */
	private static final long SOY_SAUCE = 15;

	private static int icon(View row, int id) {
		// The drawable's shadow gives back the resource id it was created from, which the tests
		// compare with R.drawable values.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tutorialShowsItsHtmlAndOpensTheFamilyEditor() {
		launch();
		next(RegisterLoginChoiceActivity.class).findViewById(R.id.button_go_to_register).performClick();
		register(next(RegisterActivity.class), "ann@example.org", PASSWORD, PASSWORD);
		next(MainActivity.class);
		TutorialActivity tutorial = next(TutorialActivity.class);
		CharSequence body = ((TextView) tutorial.findViewById(R.id.textView2)).getText();
		// The message shows the text is not blank.
		assertTrue(body.toString(), body.toString().startsWith("Welcome!"));
		// No raw tags and at least one span show that the HTML was rendered into styled text.
		assertFalse(body.toString().contains("<"));
		assertTrue(((Spanned) body).getSpans(0, body.length(), Object.class).length > 0);

		tutorial.findViewById(R.id.button1).performClick();
		next(EditFamilyActivity.class);
	}

	@Test
	public void editFamilyAddsOpensAndDeletesRelatives() {
		EditFamilyActivity family = signUp("ann@example.org");
		// The loading indicator is hidden once the family editor is ready.
		assertEquals(View.GONE, family.findViewById(R.id.loading).getVisibility());
		Relative bob = addRelative(family, "Bob");
		// Adding a relative opens its allergy editor, with its id passed in the "relative" extra.
		assertEquals(bob.getId(), next(EditAllergiesActivity.class).getIntent().getLongExtra("relative", 0));
		Relative cy = addRelative(family, "Cy");
		// The server holds both relatives after the two adds.
		assertEquals(2, serverFamily("ann@example.org").length());

		ListView list = rows(family.getListView());
		assertEquals("Bob", text(list.getChildAt(0), R.id.relative_name));
		// The count reads as linked ingredients over all 27, and Bob has none yet.
		assertEquals("(0/27)", text(list.getChildAt(0), R.id.relative_allergic_to_count));
		shadowOf(list).performItemClick(0);
		assertEquals(bob.getId(), next(EditAllergiesActivity.class).getIntent().getLongExtra("relative", 0));
		// Tapping the count rather than the row opens the read-only allergy view for Cy.
		list.getChildAt(1).findViewById(R.id.relative_allergic_to_count).performClick();
		assertEquals(cy.getId(), next(ViewRelativeAllergiesActivity.class).getIntent().getLongExtra("relative", 0));

		// The long click is consumed and opens a dialog whose first item deletes the relative,
		// locally and on the server.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, cy.getId()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the deletion", () -> RelativePersister.getInstance().readAll().size() == 1);
		assertEquals("[Bob]", RelativePersister.getInstance().readAll().toString());
		// getCount includes the footer row used for adding, so one relative gives a count of 2.
		assertEquals(1, rows(family.getListView()).getCount() - 1);
		assertEquals(1, serverFamily("ann@example.org").length());

		// Done starts MainActivity and finishes the editor.
		family.findViewById(R.id.button_done_editing_family).performClick();
		next(MainActivity.class);
		assertTrue(family.isFinishing());
	}

	@Test
	public void editAllergiesChecksAndClearsAllOfOneAllergysIngredients() {
		EditFamilyActivity family = signUp("ann@example.org");
		Relative bob = addRelative(family, "Bob");
		// The link is made before the screen opens, so its row shows it when bound.
		bob.isAllergicTo(IngredientPersister.getInstance().read(SOY_SAUCE), true);
		EditAllergiesActivity screen = next(EditAllergiesActivity.class);
		ListView list = rows(screen.getListView());
		// Nine allergies, matching the nine stored by the download, with Milk on the last row.
		assertEquals(9, list.getCount());
		View milk = list.getChildAt(8);
		assertEquals("Milk", text(milk, R.id.allergy_edit_allergy_name));
		// The count reads as linked over total ingredients of the allergy: none of Milk's four.
		assertEquals("(0/4)", text(milk, R.id.allergy_edit_allergy_count));
		assertEquals(R.drawable.milk, icon(milk, R.id.allergy_icon));
		assertEquals(R.drawable.soybean, icon(list.getChildAt(5), R.id.allergy_icon));
		assertEquals("(1/3)", text(list.getChildAt(5), R.id.allergy_edit_allergy_count));
		assertTrue(((CheckBox) list.getChildAt(5).findViewById(R.id.allergy_is_allergic_to)).isChecked());

		CheckBox box = (CheckBox) milk.findViewById(R.id.allergy_is_allergic_to);
		// Checking an allergy links all of its ingredients, and unchecking clears only those, as
		// the soy sauce link surviving below shows.
		box.performClick();
		assertEquals("(4/4)", text(milk, R.id.allergy_edit_allergy_count));
		assertEquals(4, AllergyPersister.getInstance().totalAllergicTo(MILK, bob.getId()));
		box.performClick();
		assertEquals("(0/4)", text(milk, R.id.allergy_edit_allergy_count));
		assertEquals(0, AllergyPersister.getInstance().totalAllergicTo(MILK, bob.getId()));
		assertEquals("other allergies keep their links", 1, IngredientPersister.getInstance().totalAllergicTo(bob.getId()));
		// Saving the same id with a new name and a null ingredient list renames the relative but
		// leaves its links in place.
		new Relative(bob.getId(), "Robert", null, RelativePersister.getInstance()).save();
		assertEquals("Robert", RelativePersister.getInstance().read(bob.getId()).getName());
		assertEquals("a renamed relative keeps their links", 1, IngredientPersister.getInstance().totalAllergicTo(bob.getId()));

		// Tapping the Milk row opens the ingredient editor, with both the allergy and the relative
		// passed as extras.
		shadowOf(list).performItemClick(8);
		EditIngredientsActivity ingredients = next(EditIngredientsActivity.class);
		assertEquals(MILK, ingredients.getIntent().getLongExtra("allergy", 0));
		assertEquals(bob.getId(), ingredients.getIntent().getLongExtra("relative", 0));
	}

	@Test
	public void editIngredientsShowsMaybesAndStoresEachToggle() {
		EditFamilyActivity family = signUp("ann@example.org");
		Relative bob = addRelative(family, "Bob");
		bob.isAllergicTo(IngredientPersister.getInstance().read(CASEIN), true);
		shadowOf(rows(next(EditAllergiesActivity.class).getListView())).performItemClick(8);
		// The screen is left and come back to, as when another app covers it.
		ListView list = rows(Robolectric.buildActivity(EditIngredientsActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().pause().stop().restart().start().resume().get().getListView());
		// Each row's label, followed by " [x]" when it is checked, so order and check state can be
		// compared in one string.
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox_ingredient);
			shown.add(box.getText() + (box.isChecked() ? " [x]" : ""));
		}
		assertEquals("[Butter, Casein [x], Whey Powder, Caramel Color*]", shown.toString());
		// The padding of a row bound a second time must match the first binding.
		int padding = list.getChildAt(0).findViewById(R.id.checkbox_ingredient).getPaddingLeft();
		list.invalidateViews();
		assertEquals("a row bound again keeps its padding", padding,
				rows(list).getChildAt(0).findViewById(R.id.checkbox_ingredient).getPaddingLeft());

		// Row 0 is unchecked and gets linked, while row 1 (Casein) is checked and gets unlinked.
		// Each toggle is stored at once, so id 24, the row 0 ingredient, is now linked.
		list.getChildAt(0).findViewById(R.id.checkbox_ingredient).performClick();
		list.getChildAt(1).findViewById(R.id.checkbox_ingredient).performClick();
		assertTrue(bob.isAllergicTo(IngredientPersister.getInstance().read(24)));
		assertFalse(bob.isAllergicTo(IngredientPersister.getInstance().read(CASEIN)));
	}

	@Test
	public void viewRelativeAllergiesListsIngredientsByNameWithIcons() {
		EditFamilyActivity family = signUp("ann@example.org");
		Relative bob = addRelative(family, "Bob");
		next(EditAllergiesActivity.class);
		bob.isAllergicTo(IngredientPersister.getInstance().read(SOY_SAUCE), true);
		bob.isAllergicTo(IngredientPersister.getInstance().read(CASEIN), true);
		// Tapping Bob's count opens the view of his allergies.
		rows(family.getListView()).getChildAt(0).findViewById(R.id.relative_allergic_to_count).performClick();

		ViewRelativeAllergiesActivity screen = next(ViewRelativeAllergiesActivity.class);
		assertEquals("Bob", screen.getSupportActionBar().getTitle());
		assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
		ListView list = rows(screen.getListView());
		assertEquals(2, list.getChildCount());
		// Rows come in name order, Casein before Soy Sauce, each with the icon of its allergy.
		assertEquals("Casein", text(list.getChildAt(0), R.id.text1));
		assertEquals(R.drawable.milk, icon(list.getChildAt(0), R.id.imageView1));
		assertEquals("Soy Sauce", text(list.getChildAt(1), R.id.text1));
		assertEquals(R.drawable.soybean, icon(list.getChildAt(1), R.id.imageView1));
	}

	@Test
	public void uploadedFamilyComesBackAtTheNextLogin() {
		MainActivity main = signUpWithFamily("ann@example.org");
		shadowOf(main).clickMenuItem(R.id.user_settings);
		// The settings item starts the family editor for a result, and feeding back RESULT_OK
		// makes MainActivity upload the family.
		ShadowActivity.IntentForResult editing = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(EditFamilyActivity.class.getName(), editing.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(editing.intent, Activity.RESULT_OK, null);
		waitFor("the upload", () -> {
			JSONArray family = serverFamily("ann@example.org");
			// Bob must come back with four ingredient objects, all of Milk's, and Cy with Casein
			// alone. The check repeats until the upload has reached the server.
			return family.toString().matches(".*\"name\":\"Bob\",\"ingredients\":\\[(\\{[^]]*\\},?){4}\\].*")
					&& family.toString().contains("\"name\":\"Cy\",\"ingredients\":[{\"id\":25,\"name\":\"Casein\"}]");
		});

		// Clearing local relatives means any that reappear must come from the server at login.
		RelativePersister.getInstance().deleteAll();
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "ann@example.org", PASSWORD);
		waitFor("the relatives", () -> RelativePersister.getInstance().readAll().size() == 2);
		List<Relative> family = RelativePersister.getInstance().readAll();
		// Bob's four Milk links and Cy's casein link come back with the login.
		assertEquals(4, IngredientPersister.getInstance().totalAllergicTo(family.get(0).getId()));
		assertTrue(family.get(1).isAllergicTo(IngredientPersister.getInstance().read(CASEIN)));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the disclaimer leads on to MainActivity.
		next(MainActivity.class);
	}
}
