/*
 * Stand-in for the Unity player, the host that starts this app: it starts GameActivity as Unity's
 * player does, then does what the game's C# scripts do, one line of the game's calls at a time,
 * and prints every message the game receives (UnityPlayer.UnitySendMessage). It runs under
 * Robolectric:  mvn -q test -Dtest=UnityHost [-Dgame=calls.txt]
 *
 * A calls file has one call a line ('#' starts a comment; "quotes" keep spaces in an argument):
 *   <class>.<method> args...     a static call, as C#'s AndroidJavaClass.CallStatic makes it
 *   <name> = new <class> args... an object, as C#'s new AndroidJavaObject makes it
 *   <name>.<method> args...      a call on that object, as AndroidJavaObject.Call makes it
 *   link <uri>                   a link tapped in another app (a browser, a message)
 *   click <view id name>         a tap on that view of the window on top that has it
 *   tap <text>                   a tap on what shows that text on the screen on top (a row of a list)
 *   type <view id name> <text>   types that text into that text field, as the keyboard would
 *   swipe <view id name> <x1> <y1> <x2> <y2>  a finger down at x1,y1 of that view, moved to x2,y2 and lifted
 *   wait <ms>                    lets the app run for that long
 *   repeat <n> <call>            makes the call n times, as the game's loop does each frame
 *   push <key>=<value>...        a push message arrives (GCM), with those fields
 *   ls <path>                    lists the files there with their sizes (/sdcard/... is the
 *                                device's external storage), as adb shell ls would
 *   navigate <url>               a tap on a link to that URL in the web page on top (the pages
 *                                print their links)
 * Arguments take the parameter's type: a Context or Activity parameter is GameActivity and takes
 * no word, a String[] takes the rest.
 */
package jp.soldatra.kaminote.host;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.jalbevia.common.android.activity.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	private final Device device = new Device();
	private final Map<String, Object> objects = new HashMap<>();
	private GameActivity activity;

	@Test
	public void run() throws Exception {
		boot();
		String calls = System.getProperty("game");
		if (calls != null && !calls.isEmpty()) {
			for (String line : Files.readAllLines(new File(calls).toPath())) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					System.out.println("[game] " + line);
					call(line);
					device.settle();
				}
			}
		}
		device.run(500);
		device.close();
	}

	/** What Unity does before the game's first script runs. */
	private void boot() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = device.launch(GameActivity.class, launch);
		System.out.println("[host] " + activity.getClass().getName() + " started");
	}

	private void call(String line) throws Exception {
		List<String> words = split(line);
		String first = words.get(0);
		List<String> args = words.subList(1, words.size());
		switch (first) {
			case "link":
				device.openLink(args.get(0));
				return;
			case "wait":
				device.run(Long.parseLong(args.get(0)));
				return;
			case "click":
				click(args.get(0));
				return;
			case "push":
				Map<String, String> fields = new LinkedHashMap<>();
				for (String arg : args) {
					int eq = arg.indexOf('=');
					fields.put(arg.substring(0, eq), arg.substring(eq + 1));
				}
				device.push(fields);
				return;
			case "tap":
				tap(args.get(0));
				return;
			case "type":
				((TextView) shown(args.get(0))).setText(args.get(1));
				return;
			case "swipe":
				swipe(shown(args.get(0)), args.subList(1, 5));
				return;
			case "repeat":
				for (int i = Integer.parseInt(args.get(0)); i > 0; i--) {
					call(line.trim().split("\\s+", 3)[2]);
					device.settle();
				}
				return;
			case "ls":
				list(args.get(0));
				return;
			case "navigate":
				WebEngine.navigate(screen(), args.get(0));
				return;
			default:
				break;
		}
		if (words.size() > 2 && words.get(1).equals("=") && words.get(2).equals("new")) {
			Class<?> cls = Class.forName(words.get(3));
			List<String> rest = words.subList(4, words.size());
			for (Constructor<?> c : cls.getConstructors()) {
				if (fits(c.getParameterTypes(), rest)) {
					objects.put(first, c.newInstance(convert(c.getParameterTypes(), rest)));
					return;
				}
			}
			throw new IllegalArgumentException("no constructor for " + line);
		}
		int dot = first.lastIndexOf('.');
		String target = first.substring(0, dot);
		String name = first.substring(dot + 1);
		Object object = objects.get(target);
		Class<?> cls = object != null ? object.getClass() : Class.forName(target);
		List<Method> methods = new ArrayList<>(Arrays.asList(cls.getMethods()));
		methods.sort((a, b) -> strings(b.getParameterTypes()) - strings(a.getParameterTypes()));
		for (Method m : methods) {
			if (m.getName().equals(name) && (object != null || Modifier.isStatic(m.getModifiers()))
					&& fits(m.getParameterTypes(), args)) {
				Object[] values;
				try {
					values = convert(m.getParameterTypes(), args);
				} catch (NumberFormatException e) {
					continue;
				}
				Object result = m.invoke(object, values);
				if (m.getReturnType() != void.class) {
					System.out.println("[game] " + name + " returned " + result);
				}
				return;
			}
		}
		throw new IllegalArgumentException("no method for " + line);
	}

	/** The screen on top: the newest dialog that is open, else the activity on top. */
	private View screen() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing() ? dialog.getWindow() : device.top().getWindow()).getDecorView();
	}

	/** The tap goes to the view, or to the nearest of its parents that takes taps. */
	private void click(String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		List<View> windows = device.windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				while (!view.isClickable() && view.getParent() instanceof View) {
					view = (View) view.getParent();
				}
				view.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("no view " + idName + " on the screen");
	}

	/** The view of that id on the window on top that shows it. */
	private View shown(String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		List<View> windows = device.windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new IllegalArgumentException("no view " + idName + " on the screen");
	}

	private void swipe(View view, List<String> at) {
		float x1 = Float.parseFloat(at.get(0)), y1 = Float.parseFloat(at.get(1));
		float x2 = Float.parseFloat(at.get(2)), y2 = Float.parseFloat(at.get(3));
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private void tap(String text) {
		View view = showing(screen(), text);
		while (view != null && !view.isClickable()) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		if (view == null) {
			throw new IllegalArgumentException("nothing to tap shows " + text);
		}
		view.performClick();
	}

	private static View showing(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = showing(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void list(String path) throws IOException {
		File root = path.startsWith("/sdcard") ? new File(Environment.getExternalStorageDirectory(), path.substring(7)) : new File(path);
		if (!root.exists()) {
			System.out.println("[device] " + path + ": no such file");
			return;
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			String rest = root.toPath().relativize(file).toString();
			System.out.println("[device] " + (rest.isEmpty() ? path : path + "/" + rest) + " (" + Files.size(file) + " bytes)");
		}
	}

	private static boolean fits(Class<?>[] types, List<String> args) {
		int needed = 0;
		for (Class<?> type : types) {
			if (!isContext(type)) {
				needed++;
			}
		}
		boolean rest = types.length > 0 && types[types.length - 1] == String[].class;
		return rest ? args.size() >= needed - 1 : args.size() == needed;
	}

	private static int strings(Class<?>[] types) {
		int n = 0;
		for (Class<?> type : types) {
			n += (type == String.class) ? 1 : 0;
		}
		return n;
	}

	private static boolean isContext(Class<?> type) {
		return Context.class.isAssignableFrom(type);
	}

	private Object[] convert(Class<?>[] types, List<String> args) {
		Object[] values = new Object[types.length];
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (isContext(type)) {
				values[i] = activity;
			} else if (type == String[].class) {
				values[i] = args.subList(next, args.size()).toArray(new String[0]);
				next = args.size();
			} else {
				values[i] = value(type, args.get(next++));
			}
		}
		return values;
	}

	private static Object value(Class<?> type, String s) {
		if (type == int.class) return Integer.parseInt(s);
		if (type == long.class) return Long.parseLong(s);
		if (type == float.class) return Float.parseFloat(s);
		if (type == double.class) return Double.parseDouble(s);
		if (type == boolean.class) return Boolean.parseBoolean(s);
		return s.equals("null") ? null : s;
	}

	private static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return words;
	}
}
