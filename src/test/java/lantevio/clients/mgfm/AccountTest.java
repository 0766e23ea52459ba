package lantevio.clients.mgfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

import com.torverex.protocol.lib.Protocol;

import java.util.Arrays;

import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, log out. */
public class AccountTest extends AppTest {

	@Test
	public void registerStoresTheSessionAndLeadsToTheTutorial() {
		// Without a stored session the launch leads to the register-or-login choice screen.
		launch();
		next(RegisterLoginChoiceActivity.class).findViewById(R.id.button_go_to_register).performClick();
		RegisterActivity screen = next(RegisterActivity.class);
		register(screen, "ann@example.org", PASSWORD, PASSWORD);

		MainActivity main = next(MainActivity.class);
		assertFalse(screen.mDialog.isShowing());
		// A successful register stores the server's cookie, a positive user id and the is-fresh
		// flag, then MainActivity finishes and opens the tutorial.
		assertTrue(prefs().getString("session-cookie", "").startsWith("session="));
		assertTrue(prefs().getInt("user-id", 0) > 0);
		assertTrue(prefs().getBoolean("is-fresh", false));
		assertTrue(main.isFinishing());
		next(TutorialActivity.class);
	}

	@Test
	public void registerChecksThePasswordsBeforeSendingAndShowsARefusal() {
		launch();
		next(RegisterLoginChoiceActivity.class).findViewById(R.id.button_go_to_register).performClick();
		RegisterActivity screen = next(RegisterActivity.class);
		// The confirmation differs from the password, so only the toast should result.
		register(screen, "ann@example.org", PASSWORD, "other");
		assertEquals("Passwords did not match.", ShadowToast.getTextOfLatestToast());

		// Nothing was sent, so the email is still free; once taken, the server refuses it.
		register(screen, "ann@example.org", PASSWORD, PASSWORD);
		next(MainActivity.class);
		// The same email a second time is refused with HTTP 409, shown in the toast.
		register(screen, "ann@example.org", PASSWORD, PASSWORD);
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Register failed"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Register failed with status: 409"));

		// The account is made, but the login that follows is refused.
		register(screen, "bo@example.org", PASSWORD, PASSWORD);
		// request reads baseUrl when it builds each URL on the calling thread. bo's register
		// request, already built, keeps the working address, while the login built after its
		// answer goes to /missing.
		Protocol.getInstance().setBaseUrl(backend.url() + "/missing");
		waitFor("the failed login", () -> "Login failed with status: 404".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.mDialog.isShowing());
	}

	@Test
	public void loginReplacesTheLocalFamilyAndShowsTheDisclaimer() {
		// A download that ends on the login screen before any login opens nothing.
		Robolectric.buildActivity(LoginActivity.class).setup();
		launch();
		// The first launch shows no alert dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		EditFamilyActivity family = signUp("ann@example.org");
		addRelative(family, "Bob");
		next(EditAllergiesActivity.class);
		// A local relative the server never saw, with id 999 and linked to casein, so the login
		// below can be seen replacing the local family.
		new Relative(999, "Stray", Arrays.asList(IngredientPersister.getInstance().read(CASEIN)), RelativePersister.getInstance()).save();
		assertEquals(1, IngredientPersister.getInstance().totalAllergicTo(999));
		// Removing the cookie first lets the refused login be checked for storing none.
		prefs().edit().remove("session-cookie").commit();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "ann@example.org", "wrong");
		waitFor("the refusal", () -> "Login failed with status: 401".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs().contains("session-cookie"));

		logIn(login, "ann@example.org", PASSWORD);
		waitFor("the disclaimer", () -> "Disclaimer".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(prefs().getString("session-cookie", "").startsWith("session="));
		// After the login only the server's Bob remains, and the stray relative 999 is gone.
		assertEquals("[Bob]", RelativePersister.getInstance().readAll().toString());

		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainActivity main = next(MainActivity.class);
		// MainActivity, reached through the disclaimer's positive button, shows two tabs.
		assertEquals(2, main.getSupportActionBar().getTabCount());
	}

	@Test
	public void menuOpensTheFamilyEditorAndLogsOut() {
		MainActivity main = signUpWithFamily("ann@example.org");
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The options menu has three items, two of which are clicked below.
		assertEquals(3, menu.size());

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		next(EditFamilyActivity.class);

		shadowOf(main).clickMenuItem(R.id.log_out);
		// Logging out writes the value "not-logged-in" instead of removing the key, then returns
		// to the choice screen.
		assertEquals("not-logged-in", prefs().getString("session-cookie", null));
		assertTrue(main.isFinishing());
		next(RegisterLoginChoiceActivity.class);

		// With that value stored, a new launch still ends on the choice screen.
		launch();
		next(RegisterLoginChoiceActivity.class);
	}
}
