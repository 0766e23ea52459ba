package lantevio.clients.mgfm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStub;

import com.torverex.protocol.lib.Protocol;
import com.torverex.protocol.lib.ProtocolResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lantevio.clients.mgfm.models.Relative;
import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh stand-in backend, pointed at through the "backend-url" setting. The
 * persister and Protocol singletons are static, so they are dropped after each test, lest they
 * outlive Robolectric's per-test application.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	protected static final String PASSWORD = "secret";
	/** Ids in stubs/ingredients.json. */
	protected static final long MILK = 9, CASEIN = 25;

	protected BackendStub backend;
	protected GlutenFreeApplication app;

	@Before
	public void startBackend() throws Exception {
		app = (GlutenFreeApplication) RuntimeEnvironment.getApplication();
		backend = new BackendStub();
		prefs().edit().putString("backend-url", backend.url()).commit();
	}

	@After
	public void stopBackend() throws Exception {
		backend.stop();
		for (Class<?> c : new Class<?>[] { AllergyPersister.class, IngredientPersister.class, RelativePersister.class }) {
			setStatic(c, "persister", null);
		}
		setStatic(Protocol.class, "instance", null);
	}

	private static void setStatic(Class<?> c, String field, Object value) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("lantevio.clients.mgfm.preferences", 0);
	}

	/** Starts the app as the launcher does, and waits for its ingredient download. */
	protected MainActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		waitFor("the ingredient download", () -> app.areIngredientsDownloaded);
		return main;
	}

	/** Waits until the app's latest start is the expected activity, and builds it as the system would. */
	protected <T extends Activity> T next(Class<T> expected) {
		waitFor(expected.getSimpleName() + " to start", () -> {
			Intent latest = shadowOf(app).peekNextStartedActivity();
			return latest != null && latest.getComponent().getClassName().equals(expected.getName());
		});
		return Robolectric.buildActivity(expected, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	protected static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Fills in and sends the register form. */
	protected static void register(RegisterActivity screen, String email, String password, String confirmation) {
		type(screen, R.id.edit_text_email_register, email);
		type(screen, R.id.edit_text_password_register, password);
		type(screen, R.id.edit_text_confirm_password_register, confirmation);
		screen.findViewById(R.id.button_register).performClick();
	}

	/** Fills in and sends the login form. */
	protected static void logIn(LoginActivity screen, String email, String password) {
		type(screen, R.id.edit_text_email_login, email);
		type(screen, R.id.edit_text_password_login, password);
		screen.findViewById(R.id.button_login).performClick();
	}

	/** Launches, registers, and follows the tutorial to the first-run family editor. */
	protected EditFamilyActivity signUp(String email) {
		launch();
		next(RegisterLoginChoiceActivity.class).findViewById(R.id.button_go_to_register).performClick();
		register(next(RegisterActivity.class), email, PASSWORD, PASSWORD);
		next(MainActivity.class);
		next(TutorialActivity.class).findViewById(R.id.button1).performClick();
		return next(EditFamilyActivity.class);
	}

	/** Adds a relative through the list footer and returns it once stored. */
	protected Relative addRelative(EditFamilyActivity family, String name) {
		type(family, R.id.edit_text_new_relative, name);
		family.findViewById(R.id.button_add_relatives).performClick();
		Relative[] added = { null };
		waitFor(name + " stored", () -> {
			for (Relative r : RelativePersister.getInstance().readAll()) {
				if (r.getName().equals(name)) {
					added[0] = r;
				}
			}
			return added[0] != null;
		});
		return added[0];
	}

	/** Signs up, adds Bob (allergic to all of Milk) and Cy (to Casein alone), and opens the search tabs. */
	protected MainActivity signUpWithFamily(String email) {
		EditFamilyActivity family = signUp(email);
		Relative bob = addRelative(family, "Bob");
		next(EditAllergiesActivity.class);
		Relative cy = addRelative(family, "Cy");
		bob.isAllergicTo(AllergyPersister.getInstance().read(MILK), true);
		cy.isAllergicTo(IngredientPersister.getInstance().read(CASEIN), true);
		family.findViewById(R.id.button_done_editing_family).performClick();
		return next(MainActivity.class);
	}

	/** Lays out a list's rows, so that getChildAt reaches them. */
	protected static ListView rows(ListView list) {
		shadowOf(list).populateItems();
		return list;
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The relatives that the stand-in returns at a login, asked through the app's own Protocol. */
	protected JSONArray serverFamily(String email) {
		Map<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("email", email);
		credentials.put("password", PASSWORD);
		String[] body = { null };
		Protocol.getInstance().doPost("/session", credentials, "application/json", new ProtocolResponse() {
			@Override
			public void handleResponse(HttpResponse response, int status, String content) {
				body[0] = content;
			}
		});
		waitFor("the login answer", () -> body[0] != null);
		try {
			return new JSONObject(body[0]).getJSONArray("relatives");
		} catch (JSONException e) {
			throw new AssertionError(body[0], e);
		}
	}

	/** Waits for requests, AsyncTasks and timers on other threads, running the main looper meanwhile. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
