/*
 * Static entry points for relatives: create, getAll and get each return null, and both delete
 * methods do nothing.
 */
package lantevio.clients.mgfm.persistence;

import java.util.List;

import lantevio.clients.mgfm.models.Relative;

public class RelativeManager {
	public static Relative create() {
		return null;
	}

	public static List<Relative> getAll() {
		return null;
	}

	public static void delete(Relative r) {
	}

	public static void delete(long id) {
	}

	public static Relative get(long id) {
		return null;
	}
}
