/*
 * Loads aapt's symbol list from target/R.txt into a map from "type/name" to id. It then checks
 * that every static int constant in the nested classes of both R classes equals that id. Styleable
 * classes are skipped. The final count pins how many constants are checked, so adding or removing
 * a resource fails the test until the number is changed.
 */
package jp.soldatra.kaminote;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The given R classes stay the app's R: each constant is the id that aapt gave the resource. */
public class RClassesMatchAaptTest {

	@Test
	public void everyConstantOfBothRClassesIsAaptsId() throws Exception {
		Map<String, Integer> symbols = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get("target/R.txt"))) {
			// Lines have the form "int type name value"; lines whose first word is not "int", such
			// as styleable arrays, are left out of the map.
			String[] parts = line.split(" ", 4);
			if (parts[0].equals("int")) {
				symbols.put(parts[1] + "/" + parts[2], Integer.decode(parts[3]));
			}
		}
		int checked = 0;
		for (Class<?> r : new Class<?>[] {jp.soldatra.kaminote.R.class, jp.co.dalrizo.openrec.R.class}) {
			for (Class<?> type : r.getClasses()) {
				for (Field field : type.getFields()) {
					if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())
							|| type.getSimpleName().equals("styleable")) {
						continue;
					}
					String name = type.getSimpleName() + "/" + field.getName();
					Integer id = symbols.get(name);
					assertTrue(r.getName() + " " + name + " is not a resource", id != null);
					// Both ids are compared as eight-digit hex strings so that a mismatch prints
					// readably.
					assertEquals(r.getName() + " " + name, String.format("0x%08x", id), String.format("0x%08x", field.getInt(null)));
					checked++;
				}
			}
		}
		assertEquals(2 * 382, checked);
	}
}
