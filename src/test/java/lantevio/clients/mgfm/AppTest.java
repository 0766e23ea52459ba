package lantevio.clients.mgfm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import backend.BackendStub;

import com.torverex.protocol.lib.Protocol;

import java.util.function.BooleanSupplier;

import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.RelativePersister;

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

	/** Builds the activity that the app last started, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity was started, expected " + expected.getSimpleName(), intent);
		if (!intent.getComponent().getClassName().equals(expected.getName())) {
			fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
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
