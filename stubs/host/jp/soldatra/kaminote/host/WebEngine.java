/*
 * Stand-in for the page engine inside Android's WebView, which Robolectric leaves out (its WebView
 * only records what it was asked to load). Device runs it as it settles: each page an app's WebView
 * was asked to load is fetched for real, with the headers the app gave; a server's redirect goes
 * through the app's WebViewClient first, as a WebView's does; then the client hears the page start
 * and finish, or fail. Asset pages (file:///android_asset/) load from the app's assets, and
 * "javascript:" URLs the app runs are printed. navigate() is a tap on a link of a page. Each page
 * shown is printed with its links, so a user can follow them.
 */
package jp.soldatra.kaminote.host;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class WebEngine {

	private static final String ASSETS = "file:///android_asset/";

	/** What each WebView was last seen asked to load: url, headers, data, reload count. */
	private static final Map<WebView, Object[]> seen = new WeakHashMap<>();

	private WebEngine() {
	}

	/** Loads what the web views in these windows were asked to load since the last look; true if any. */
	static boolean load(List<View> windows) {
		boolean loaded = false;
		for (View window : windows) {
			for (WebView view : webViews(window, false)) {
				ShadowWebView shadow = shadowOf(view);
				Object[] now = {shadow.getLastLoadedUrl(), shadow.getLastAdditionalHttpHeaders(),
						shadow.getLastLoadDataWithBaseURL(), shadow.getReloadInvocations()};
				Object[] before = seen.put(view, now);
				if (before == null) {
					before = new Object[] {null, null, null, 0};
				}
				if (now[0] != before[0] || now[1] != before[1]) {
					loaded = true;
					String url = (String) now[0];
					if (url.startsWith("javascript:")) {
						System.out.println("[webview] " + screen(view) + " runs " + url);
						ReflectionHelpers.setField(shadow, "originalUrl", before[0]); // a script is no page
					} else {
						open(view, url, shadow.getLastAdditionalHttpHeaders(), false);
					}
				}
				if (now[2] != before[2]) {
					loaded = true;
					ShadowWebView.LoadDataWithBaseURL data = (ShadowWebView.LoadDataWithBaseURL) now[2];
					shown(view, data.baseUrl, "given", data.data);
				}
				if (!Objects.equals(now[3], before[3]) && view.getUrl() != null) {
					loaded = true;
					ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
					if (data != null && view.getUrl().equals(data.baseUrl)) {
						shown(view, data.baseUrl, "given", data.data); // a reload shows given content again
					} else {
						open(view, view.getUrl(), shadow.getLastAdditionalHttpHeaders(), false);
					}
				}
			}
		}
		return loaded;
	}

	/** A tap on a link to url in the page that shows in this window. */
	public static void navigate(View window, String url) {
		List<WebView> views = webViews(window, true);
		if (views.isEmpty()) {
			throw new IllegalArgumentException("no page shows there");
		}
		open(views.get(0), url, null, true);
	}

	private static void open(WebView view, String url, Map<String, String> headers, boolean tapped) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		if (client == null) {
			client = new WebViewClient();
		}
		for (int hop = 0; hop < 10; hop++) {
			if ((tapped || hop > 0) && client.shouldOverrideUrlLoading(view, url)) {
				System.out.println("[webview] " + screen(view) + " takes " + url);
				return;
			}
			if (url.startsWith(ASSETS)) {
				String name = url.substring(ASSETS.length()).split("[?#]")[0];
				try (InputStream in = view.getContext().getAssets().open(name)) {
					shown(view, url, "asset", new String(in.readAllBytes(), StandardCharsets.UTF_8));
				} catch (IOException e) {
					failed(client, view, WebViewClient.ERROR_FILE_NOT_FOUND, url, "no asset " + name);
				}
				return;
			}
			if (!url.startsWith("http")) {
				failed(client, view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, url, "unsupported scheme");
				return;
			}
			if (!"127.0.0.1".equals(Uri.parse(url).getHost())) {
				// This device reaches only this machine's loopback stand-ins.
				failed(client, view, WebViewClient.ERROR_HOST_LOOKUP, url, "host out of reach");
				return;
			}
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(false);
				if (headers != null) {
					headers.forEach(connection::setRequestProperty);
				}
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (code / 100 == 3 && location != null) {
					connection.disconnect();
					url = resolve(url, location);
					headers = null;
					continue;
				}
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				connection.disconnect();
				shown(view, url, String.valueOf(code), html);
			} catch (IOException e) {
				failed(client, view, WebViewClient.ERROR_CONNECT, url, e.toString());
			}
			return;
		}
	}

	private static void shown(WebView view, String url, String how, String html) {
		System.out.println("[webview] " + screen(view) + " shows " + url + " (" + how + ")");
		Matcher link = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>").matcher(html);
		while (link.find()) {
			System.out.println("[webview]   link \"" + link.group(2) + "\": " + resolve(url, link.group(1)));
		}
		WebViewClient client = shadowOf(view).getWebViewClient();
		shadowOf(view).pushEntryToHistory(url);
		if (client != null) {
			client.onPageStarted(view, url, null);
			client.onPageFinished(view, url);
		}
	}

	/** A link's full URL, seen from the page at base. */
	private static String resolve(String base, String href) {
		if (href.contains("://")) {
			return href;
		}
		String page = base.split("[?#]")[0];
		if (href.startsWith("/")) {
			return page.substring(0, page.indexOf('/', page.indexOf("://") + 3)) + href;
		}
		return page.substring(0, page.lastIndexOf('/') + 1) + href;
	}

	private static void failed(WebViewClient client, WebView view, int error, String url, String why) {
		System.out.println("[webview] " + screen(view) + " can't load " + url + ": " + why);
		client.onReceivedError(view, error, why, url);
	}

	/** The web views in a window, or only those that show (visible up to the window). */
	private static List<WebView> webViews(View view, boolean showing) {
		List<WebView> found = new ArrayList<>();
		if (showing && view.getVisibility() != View.VISIBLE) {
			return found;
		}
		if (view instanceof WebView) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(webViews(((ViewGroup) view).getChildAt(i), showing));
			}
		}
		return found;
	}

	private static String screen(View view) {
		Context context = view.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context.getClass().getSimpleName();
	}
}
