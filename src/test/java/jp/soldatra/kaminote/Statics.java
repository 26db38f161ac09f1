package jp.soldatra.kaminote;

import java.lang.reflect.Field;

/** The plug-ins keep their state in statics for the life of the process; tests start them afresh. */
public final class Statics {

	public static void set(Class<?> cls, String name, Object value) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void clear(Class<?> cls, String... names) {
		for (String name : names) {
			set(cls, name, null);
		}
	}
}
