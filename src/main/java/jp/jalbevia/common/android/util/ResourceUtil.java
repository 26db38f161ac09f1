/*
 * Looks up resources by name in the application's own package, with typed getters for ids and
 * values. A name that matches no resource gives id 0.
 */
package jp.jalbevia.common.android.util;

public class ResourceUtil {

	private static int getResourceID(String idName, String type) {
		return Util.getApplicationContext().getResources().getIdentifier(
				idName,
				type,
				Util.getApplicationContext().getPackageName());
	}

	public static int getStringID(String idName) {
		return getResourceID(idName, "string");
	}

	public static int getIntegerID(String idName) {
		return getResourceID(idName, "integer");
	}

	public static int getViewID(String idName) {
		return getResourceID(idName, "id");
	}

	public static int getLayoutID(String idName) {
		return getResourceID(idName, "layout");
	}

	public static int getDrawableID(String idName) {
		return getResourceID(idName, "drawable");
	}

	public static String getString(String idName) {
		// When the name is unknown, the id is 0 and the lookup throws Resources.NotFoundException;
		// getInteger behaves the same way.
		return Util.getApplicationContext().getResources().getString(getStringID(idName));
	}

	public static int getInteger(String idName) {
		return Util.getApplicationContext().getResources().getInteger(getIntegerID(idName));
	}
}
