/*
 * Stand-in for what Android itself does around the app, which Robolectric (the host here) leaves
 * to the test: it launches the activities and services the app starts, hands an activity's result
 * back to the one that asked for it, opens web links as a browser would (a redirect to one of the
 * app's own links comes back to the app as a VIEW intent), delivers push messages as GCM does,
 * showing what the status bar then shows, keeps the device's log (for the logcat stand-in in
 * stubs/bin), plays media files as raw sound, has a front camera that gives preview frames as time
 * passes (with DeviceCamera), a microphone that hears a tone, gives texture views and surface
 * views on the screen their surfaces, loads the pages of web views (WebEngine), holds Google
 * accounts, and has a camera, a gallery and a crop app for one picture (setPicture). A started
 * service runs until it stops itself after its last start. The device is on Wi-Fi until network()
 * changes it. UnityHost and the tests drive the app through it.
 */
package jp.soldatra.kaminote.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Device {

	/** One running activity, with the one that asked for its result. */
	private static class Running {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent request;
		final int requestCode;

		Running(ActivityController<? extends Activity> controller, Activity caller, Intent request, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.request = request;
			this.requestCode = requestCode;
		}
	}

	private final List<Running> running = new ArrayList<>();
	/** The services running (started and not yet stopped), with the id of the last start each got. */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Class<?>, Integer> lastStart = new HashMap<>();
	private final Map<View, String> surfaced = new HashMap<>();

	/** Intents the device had no app for (browser pages it can't reach, other apps), in order. */
	public final List<Intent> unhandled = new ArrayList<>();

	/** The device's log: what the app writes with android.util.Log, for the logcat stand-in. */
	private static PrintStream log;

	public Device() {
		Loopback.start();
		keepLog();
		installMedia();
		installCameras();
		installMicrophone();
		installMediaProvider();
		installPlayStore(new BillingService.Binder(app()));
		setNetwork("wifi");
	}

	/**
	 * The device's network changes: "wifi", "lte" (fast mobile), "3g" (slow mobile) or "off", and
	 * the system tells the apps (CONNECTIVITY_ACTION) as Android does.
	 */
	public static void network(String kind) {
		NetworkInfo info = setNetwork(kind);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null);
		if (info != null) {
			intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		}
		System.out.println("[device] network " + kind);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	private static NetworkInfo setNetwork(String kind) {
		NetworkInfo info = kind.equals("off") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
				kind.equals("lte") ? TelephonyManager.NETWORK_TYPE_LTE : kind.equals("3g") ? TelephonyManager.NETWORK_TYPE_UMTS : 0,
				true, NetworkInfo.State.CONNECTED);
		ShadowConnectivityManager shadow = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		shadow.setActiveNetworkInfo(info);
		return info;
	}

	private static synchronized void keepLog() {
		if (log == null) {
			try {
				log = new PrintStream(new FileOutputStream("target/logcat.txt"), true);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLog.stream = log;
	}

	/**
	 * The device's media framework: a file the app plays is taken as raw sound (16-bit stereo PCM
	 * at 48 kHz), which the player plays for its length and the extractor hands out as its one
	 * audio track. Robolectric's media shadows know a file by a name; this names each file the app
	 * opens by its content.
	 */
	private void installMedia() {
		Set<String> known = new HashSet<>();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				FileChannel file = new FileInputStream(fd).getChannel(); // left open: it is the app's
				ByteBuffer data = ByteBuffer.allocate((int) (file.size() - offset));
				while (data.hasRemaining() && file.read(data, offset + data.position()) > 0) {
					// reads the whole file
				}
				String name = "media:" + Arrays.hashCode(data.array());
				if (known.add(name)) {
					DataSource source = DataSource.toDataSource(name);
					ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(data.capacity() * 1000 / 192000, 0));
					ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", 48000, 2), data.array());
				}
				return name;
			} catch (IOException e) {
				return fd + ":" + offset;
			}
		});
	}

	/** A front camera, for the Camera API (id 0) and for camera2 ("1"), mounted at 270 degrees. */
	private void installCameras() {
		DeviceCamera.opened.clear();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 270;
		ShadowCamera.addCameraInfo(0, info);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
		ShadowCameraManager manager = Shadow.extract(app().getSystemService(Context.CAMERA_SERVICE));
		manager.addCamera("1", characteristics);
	}

	/** A microphone that hears a 440 Hz tone, 16-bit stereo at 48 kHz, as fast as it is spoken. */
	private void installMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long frame;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i + 3 < size; i += 4) {
					short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame++ / 48000));
					buffer[offset + i] = buffer[offset + i + 2] = (byte) sample;
					buffer[offset + i + 1] = buffer[offset + i + 3] = (byte) (sample >> 8);
				}
				try {
					Thread.sleep(size * 1000L / (48000 * 4));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** The windows on the screen, the oldest first. */
	public List<View> windows() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	/** Gives each texture view and surface view on the screen its surface, as the device's compositor does. */
	private boolean showTextures(View view) {
		if (view instanceof ViewGroup) {
			boolean shown = false;
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown |= showTextures(((ViewGroup) view).getChildAt(i));
			}
			return shown;
		}
		if (view instanceof SurfaceView) {
			String size = view.getWidth() + "x" + view.getHeight();
			if (!view.isShown() || view.getWidth() == 0 || size.equals(surfaced.get(view))) {
				return false;
			}
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			if (surfaced.put(view, size) == null) {
				for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
				}
			}
			holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, view.getWidth(), view.getHeight());
			return true;
		}
		if (!(view instanceof TextureView) || !view.isAttachedToWindow()) {
			return false;
		}
		TextureView texture = (TextureView) view;
		TextureView.SurfaceTextureListener listener = texture.getSurfaceTextureListener();
		if (texture.getSurfaceTexture() != null || listener == null) {
			return false;
		}
		SurfaceTexture surface = new SurfaceTexture(0);
		texture.setSurfaceTexture(surface);
		listener.onSurfaceTextureAvailable(surface, Math.max(1, texture.getWidth()), Math.max(1, texture.getHeight()));
		return true;
	}

	/** Each camera that is previewing hands the app a frame (NV21, a grey ramp). */
	private void cameraFrames() {
		for (Camera camera : DeviceCamera.opened) {
			ShadowCamera shadow = shadowOf(camera);
			if (shadow.isPreviewing() && !shadow.isReleased()) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				byte[] frame = new byte[size.width * size.height * 3 / 2];
				for (int i = 0; i < frame.length; i++) {
					frame[i] = (byte) (i < size.width * size.height ? i % size.width : 128);
				}
				shadow.invokePreviewCallback(frame);
			}
		}
	}

	/** The files the media provider has indexed, by their content link. */
	private final Map<Uri, File> mediaFiles = new HashMap<>();

	/**
	 * The device's media provider: it indexes each file it is asked to scan under a content link
	 * (Android turns an older app's file links for the camera into such links).
	 */
	private void installMediaProvider() {
		ContentProvider media = new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Bundle call(String method, String arg, Bundle extras) {
				Uri uri = Uri.parse("content://media/external/file/" + (mediaFiles.size() + 1));
				mediaFiles.put(uri, new File(arg));
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, uri);
				return out;
			}
			@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo(app(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
	}

	/** Lets the app's billing bind reach this store service, as on a device with the Play Store. */
	public void installPlayStore(IBinder billing) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()), billing);
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as the launcher would, and runs it to resumed. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		running.add(new Running(controller, null, intent, -1));
		controller.setup();
		System.out.println("[device] started " + cls.getSimpleName());
		settle();
		return controller.get();
	}

	/** The activity on top: the last started that is still running. */
	public Activity top() {
		for (int i = running.size() - 1; i >= 0; i--) {
			Activity activity = running.get(i).controller.get();
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				return activity;
			}
		}
		return null;
	}

	/** Runs the main looper and lets background work post back, for about the given time. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			settle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			cameraFrames();
		} while (System.currentTimeMillis() < end);
		settle();
	}

	/** Runs the device until the condition holds, or for at most the given time; tells whether it held. */
	public boolean until(BooleanSupplier condition, long millis) {
		for (long waited = 0; !condition.getAsBoolean(); waited += 50) {
			if (waited >= millis) {
				return false;
			}
			run(50);
		}
		return true;
	}

	/** Does all that is due now: main-looper tasks, started activities and services, results. */
	public void settle() {
		boolean busy = true;
		for (int round = 0; busy && round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = startNextActivity() | startNextService() | stopServices() | returnResults() | WebEngine.load(windows());
			for (View window : windows()) {
				busy |= showTextures(window);
			}
		}
	}

	/** Opens a link as tapping it in another app would. */
	public void openLink(String link) {
		handle(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), null, -1);
		settle();
	}

	/**
	 * Delivers a push message to the app as GCM does: the RECEIVE broadcast to this app's package,
	 * the message's fields as extras. Then runs until the app lets the device sleep again (the
	 * receiver's wake lock released), or for at most 10 s, and prints the notifications it showed.
	 */
	public void push(Map<String, String> fields) {
		String app = app().getPackageName();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app).addCategory(app);
		for (Map.Entry<String, String> field : fields.entrySet()) {
			intent.putExtra(field.getKey(), field.getValue());
		}
		System.out.println("[gcm] message to " + app + ": " + fields);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> before = shadowOf(notifications).getAllNotifications();
		app().sendOrderedBroadcast(intent, app + ".permission.C2D_MESSAGE");
		settle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		until(() -> lock == null || !lock.isHeld(), 10000);
		boolean shown = false;
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			if (!before.contains(n)) {
				shown = true;
				System.out.println("[device] notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		if (!shown) {
			System.out.println("[device] no notification shown");
		}
	}

	private boolean startNextActivity() {
		// Robolectric hands them back newest first; the device starts them in the order asked.
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (ShadowActivity.IntentForResult next; (next = shadowOf(app()).getNextStartedActivityForResult()) != null; ) {
			started.add(0, next);
		}
		Activity caller = top();
		for (ShadowActivity.IntentForResult next : started) {
			handle(next.intent, caller, next.requestCode);
		}
		return !started.isEmpty();
	}

	private void handle(Intent intent, Activity caller, int requestCode) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
			if (info != null && info.activityInfo != null) {
				component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		if (component != null) {
			for (Running r : running) {
				Activity activity = r.controller.get();
				if (activity.getClass().getName().equals(component.getClassName()) && !activity.isFinishing()
						&& isSingleTask(activity)) {
					System.out.println("[device] new intent to " + activity.getClass().getSimpleName() + ": " + intent.getData());
					r.controller.newIntent(intent);
					return;
				}
			}
			Class<? extends Activity> cls = activityClass(component.getClassName());
			if (cls != null) {
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
				running.add(new Running(controller, caller, intent, requestCode));
				System.out.println("[device] started " + cls.getSimpleName());
				controller.setup();
				return;
			}
		}
		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && data.getScheme() != null
				&& data.getScheme().startsWith("http")) {
			browse(data.toString());
			return;
		}
		if (caller != null && pictureApp(intent, caller)) {
			return;
		}
		System.out.println("[device] no app for " + intent);
		unhandled.add(intent);
	}

	/** The picture in front of the camera, which the gallery holds too (a file; none at first). */
	public static String picture;

	public static void setPicture(String path) {
		picture = new File(path).getAbsolutePath();
	}

	/** Adds a Google account to the device, as its settings would. */
	public static void addGoogleAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	/**
	 * The device's camera (takes the picture into EXTRA_OUTPUT), gallery (picks the picture) and
	 * crop app (crops the middle square, scaled to outputX by outputY, into EXTRA_OUTPUT as PNG);
	 * false for any other intent.
	 */
	private boolean pictureApp(Intent intent, Activity caller) {
		String action = intent.getAction();
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent result = new Intent();
		try {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
				if (picture != null) {
					Files.copy(Paths.get(picture), mediaFiles.getOrDefault(output, new File(output.getPath())).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			} else if (Intent.ACTION_PICK.equals(action)) {
				result.setData(picture == null ? null : Uri.fromFile(new File(picture)));
			} else if ("com.android.camera.action.CROP".equals(action)) {
				Bitmap image = BitmapFactory.decodeFile(intent.getData().getPath());
				int side = Math.min(image.getWidth(), image.getHeight());
				Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
				try (FileOutputStream out = new FileOutputStream(output.getPath())) {
					Bitmap.createScaledBitmap(square, intent.getIntExtra("outputX", side), intent.getIntExtra("outputY", side), true)
							.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			} else {
				return false;
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("[device] " + action + " failed: " + e);
			result = null;
		}
		boolean done = result != null && (picture != null || action.endsWith("CROP"));
		System.out.println("[device] " + action + (done ? " done" : " canceled"));
		shadowOf(caller).receiveResult(intent, done ? Activity.RESULT_OK : Activity.RESULT_CANCELED, done ? result : null);
		return true;
	}

	private boolean isSingleTask(Activity activity) {
		try {
			int mode = app().getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
			return mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
					|| mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(String name) {
		try {
			Class<?> cls = Class.forName(name);
			return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The browser: loads the page (only this machine's, 127.0.0.1); a redirect to a link of another
	 * scheme goes back to the apps.
	 */
	private void browse(String url) {
		try {
			for (int hop = 0; hop < 10; hop++) {
				if (!Uri.parse(url).getHost().equals("127.0.0.1")) {
					// This device reaches only this machine's loopback stand-ins.
					System.out.println("[browser] can't reach " + url);
					unhandled.add(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return;
				}
				System.out.println("[browser] GET " + url);
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(false);
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				if (code / 100 != 3 || location == null) {
					System.out.println("[browser] shows " + url + " (" + code + ")");
					unhandled.add(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return;
				}
				if (!location.startsWith("http")) {
					handle(new Intent(Intent.ACTION_VIEW, Uri.parse(location)), null, -1);
					return;
				}
				url = location;
			}
		} catch (Exception e) {
			System.out.println("[browser] can't load " + url + ": " + e);
			unhandled.add(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	private boolean startNextService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null) {
			return false;
		}
		try {
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
				if (info == null && intent.getPackage() != null && !intent.getPackage().equals(app().getPackageName())) {
					return true; // another app's service, reached by binding (installPlayStore)
				}
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
			System.out.println("[device] started service " + cls.getSimpleName());
			ServiceController<? extends Service> service = services.get(cls);
			if (service == null) {
				service = Robolectric.buildService(cls, intent).create();
				services.put(cls, service);
			}
			lastStart.merge(cls, 1, Integer::sum);
			service.withIntent(intent).startCommand(0, lastStart.get(cls));
		} catch (Exception e) {
			System.out.println("[device] no service for " + intent + ": " + e);
			unhandled.add(intent);
		}
		return true;
	}

	/** A service that stopped itself after its last start is destroyed, as Android does. */
	private boolean stopServices() {
		boolean stopped = false;
		for (Class<?> cls : new ArrayList<>(services.keySet())) {
			ServiceController<? extends Service> service = services.get(cls);
			ShadowService shadow = shadowOf(service.get());
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStart.get(cls)) {
				services.remove(cls);
				service.destroy();
				stopped = true;
			}
		}
		return stopped;
	}

	private boolean returnResults() {
		boolean returned = false;
		for (Running r : new ArrayList<>(running)) {
			Activity activity = r.controller.get();
			if (!activity.isFinishing() || activity.isDestroyed()) {
				continue;
			}
			running.remove(r);
			r.controller.pause().stop().destroy();
			System.out.println("[device] finished " + activity.getClass().getSimpleName());
			if (r.caller != null && r.requestCode >= 0 && !r.caller.isDestroyed()) {
				ShadowActivity shadow = shadowOf(activity);
				shadowOf(r.caller).receiveResult(r.request, shadow.getResultCode(), shadow.getResultIntent());
			}
			returned = true;
		}
		return returned;
	}

	/** Finishes every running activity, newest first. */
	public void close() {
		for (int i = running.size() - 1; i >= 0; i--) {
			Activity activity = running.get(i).controller.get();
			if (!activity.isDestroyed()) {
				activity.finish();
			}
		}
		settle();
	}
}
