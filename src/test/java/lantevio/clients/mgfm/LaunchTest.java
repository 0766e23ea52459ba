/*
 * Checks what a launch starts and how the ingredient download stores, keeps or refreshes its data,
 * using ETags and failing URLs set through the shared preferences. Clearing
 * app.areIngredientsDownloaded lets launch wait for a second download in the same test.
 */
package lantevio.clients.mgfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import lantevio.clients.mgfm.models.Ingredient;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;

import org.junit.Test;

/** The launch, and the ingredient download it starts. */
public class LaunchTest extends AppTest {

	@Test
	public void launchWithoutSessionOpensTheChoiceScreenAndItsButtons() {
		MainActivity main = launch();
		// With no session, MainActivity finishes and the choice screen starts, and its two buttons
		// open the register and login screens.
		assertTrue(main.isFinishing());
		RegisterLoginChoiceActivity choice = next(RegisterLoginChoiceActivity.class);
		System.out.println("The app landed on " + choice.getClass().getSimpleName());

		choice.findViewById(R.id.button_go_to_register).performClick();
		next(RegisterActivity.class);
		choice.findViewById(R.id.button_go_to_login).performClick();
		next(LoginActivity.class);
	}

	@Test
	public void downloadStoresIngredientsWithAllergiesThenKeepsThemOn304() {
		launch();
		// The stub's list holds 27 ingredients.
		waitFor("the stored ingredients", () -> IngredientPersister.getInstance().totalCount() == 27);
		String etag = prefs().getString("ingredients-etag", null);
		// The stored ETag is the server's quoted value of 40 lowercase hex digits.
		assertTrue(etag, etag.matches("\"[0-9a-f]{40}\""));
		Ingredient caseIn = IngredientPersister.getInstance().read(25);
		assertEquals("Casein", caseIn.getName());
		assertEquals("Milk", caseIn.getAllergy(AllergyPersister.getInstance()).getName());
		assertEquals(9, AllergyPersister.getInstance().readAll().size());
		// Parsing JSON directly yields the Milk icon from the allergy id alone.
		assertEquals(R.drawable.milk, Ingredient.createModel(Ingredient.class,
				"{\"id\": 25, \"name\": \"Casein\", \"allergy\": {\"id\": 9, \"name\": \"Milk\"}}").getIconId());
		new Ingredient(25, "Casein", "maybe", caseIn.getAllergy(AllergyPersister.getInstance()), IngredientPersister.getInstance()).save();
		assertEquals("a changed severity is stored", "maybe", IngredientPersister.getInstance().read(25).getSeverity());

		// A second start sends the stored ETag; a 304 keeps the stored list as it is.
		IngredientPersister.getInstance().delete(caseIn);
		// Cleared so that launch waits for this second download.
		app.areIngredientsDownloaded = false;
		launch();
		List<Ingredient> kept = IngredientPersister.getInstance().readAll();
		// 26 rather than 27: the 304 answer left the stored list unchanged, so the deleted casein
		// was not restored.
		assertEquals(26, kept.size());
		assertEquals(etag, prefs().getString("ingredients-etag", null));
	}

	@Test
	public void failedDownloadKeepsTheOldIngredients() {
		launch();
		waitFor("the stored ingredients", () -> IngredientPersister.getInstance().totalCount() == 27);
		// Under /missing the download fails, and with the ETag removed the request is
		// unconditional.
		prefs().edit().putString("backend-url", backend.url() + "/missing").remove("ingredients-etag").commit();
		app.areIngredientsDownloaded = false;
		int[] told = { 0 };
		app.registerDataReadyListener(() -> told[0]++);
		launch();
		assertEquals(27, IngredientPersister.getInstance().totalCount());
		// Even after a failed download the listener is called exactly once, and the 27 stored
		// ingredients remain.
		assertEquals("listeners are told once", 1, told[0]);
	}
}
