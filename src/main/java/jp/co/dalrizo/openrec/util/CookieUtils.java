/*
 * Copies cookies in both directions between an Apache DefaultHttpClient cookie store and the
 * WebView CookieManager, scoped to one host. That host is either openrec_api_host or
 * openrec_nico_oauth_host from string resources. saveCookies pushes matching client cookies into
 * the WebView store, and setCookies rebuilds client cookies from the WebView's cookie string.
 * getRecxCsrfCookie picks one value out of that same string. Every WebView access calls
 * CookieSyncManager.createInstance first.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import jp.co.dalrizo.openrec.R;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieUtils {

    /**
     * Niconico's OAuth base URL, the string setting openrec_nico_oauth_host. Only its scheme and
     * authority are used when matching cookies.
     */
    static String nicoOAuthHost(Context context) {
        // The resource id is looked up by name through FileUtils on each call rather than through
        // R.
        return context.getString(FileUtils.getResourceId(context, "openrec_nico_oauth_host", "string"));
    }

    /**
     * DefaultHttpClientが持つCookieをOpenrecのものでフィルタリングして画面表示用のCookieとして保存する
     *
     * @param context Context
     * @param httpClient DefaultHttpClient
     */
    public static void saveOpenrecCookies(Context context, DefaultHttpClient httpClient) {
        saveCookies(context, httpClient, context.getString(R.string.openrec_api_host));
    }

    /**
     * DefaultHttpClientが持つCookieをニコニコのものでフィルタリングして画面表示用のCookieとして保存する
     *
     * @param context Context
     * @param httpClient DefaultHttpClient
     */
    public static void saveNicoCookies(Context context, DefaultHttpClient httpClient) {
        saveCookies(context, httpClient, nicoOAuthHost(context));
    }

    /**
     * 画面表示用のCookieのうちOpenrecのものをDefaultHttpClientに設定する
     *
     * @param context Context
     * @param httpClient DefaultHttpClient
     */
    public static void setOpenrecCookies(Context context, DefaultHttpClient httpClient) {
        setCookies(context, httpClient, context.getString(R.string.openrec_api_host));
    }

    /**
     * Cookieからオープンレックのcsrfトークンを取得する
     *
     * @param context コンテキスト
     * @return csrfトークンのCookie文字列
     */
    public static String getRecxCsrfCookie(Context context) {

        String csrfCookie = null;

        // Only scheme and authority are kept, so cookies are read for the host root and the
        // resource's own path is dropped.
        Uri uri = Uri.parse(context.getString(R.string.openrec_api_host));
        String baseUrl = uri.getScheme() + "://" + uri.getAuthority();
        String[] cookies = CookieUtils.getCookies(context, baseUrl);
        if (cookies != null) {
            for (String cookie : cookies) {
                // Trimming removes the space left after each ';', and the limit of 2 keeps any '='
                // inside the value. Example: 'a=1; recx_csrf_cookie=x=y' yields 'x=y'.
                String[] cookieSet = cookie.trim().split("=", 2);
                String key = cookieSet[0];
                if (key.equals("recx_csrf_cookie")) {
                    csrfCookie = cookieSet[1];
                    break;
                }
            }
        }

        // Null when the WebView has no cookies for the host or none named recx_csrf_cookie.
        return csrfCookie;
    }

    /**
     * DefaultHttpClientにニコニコ用のCookieを設定する.
     *
     * @param context コンテキスト
     * @param httpClient セットする先のDefaultHttpClient
     * @return Cookieを設定できた場合はtrue, できなかった場合はfalse
     */
    public static boolean setNicoCookies(Context context, DefaultHttpClient httpClient) {
        boolean result = true;

        // TextUtils.isEmpty treats null and empty alike; either way the client is left untouched
        // and false is returned.
        if (TextUtils.isEmpty(PreferencesUtils.getNicoAuthCode(context))) {
            result = false;
        } else {
            result = setCookies(context, httpClient, nicoOAuthHost(context));
        }

        return result;
    }

    private static void saveCookies(Context context, DefaultHttpClient httpClient, String targetPath) {

        // save cookies for html show
        CookieSyncManager.createInstance(context);
        CookieStore cookieStore = httpClient.getCookieStore();
        List<Cookie> cookies = cookieStore.getCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        Uri uri = Uri.parse(targetPath);
        // getAuthority includes any port, and the match against Cookie.getDomain is an exact,
        // case-sensitive string comparison. A cookie whose domain is written differently, such as
        // with a leading dot or as a parent domain, is not copied.
        String domain = uri.getAuthority();
        for (Cookie cookie : cookies) {
            if (domain.equals(cookie.getDomain())) {
                String c = cookie.getName() + "=" + cookie.getValue();
                // The bare authority is passed as the URL, and a sync is requested after every
                // copied cookie.
                cookieManager.setCookie(domain, c);
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    private static boolean setCookies(Context context, DefaultHttpClient httpClient, String targetPath) {

        boolean result = true;

        Uri uri = Uri.parse(targetPath);
        String domain = uri.getAuthority();
        String baseUrl = uri.getScheme() + "://" + domain;
        String[] cookies = CookieUtils.getCookies(context, baseUrl);
        // cookieを登録
        if (cookies == null) {
            // False only when the WebView holds no cookie for the URL; otherwise every entry is
            // added and true is returned.
            result = false;
        } else {
            CookieStore cookieStore = httpClient.getCookieStore();
            for (String cookie : cookies) {
                String[] cookieSet = cookie.trim().split("=", 2);
                String key = cookieSet[0];
                String value = cookieSet[1];
                // Only name and value survive the WebView string, so each rebuilt cookie gets the
                // host as domain and '/' as path, with no expiry or secure flag.
                BasicClientCookie client = new BasicClientCookie(key, value);
                client.setDomain(domain);
                client.setPath("/");
                cookieStore.addCookie(client);
            }
        }

        return result;
    }


    /**
     * WebView用のCookieを取得する.
     * @param context コンテキスト
     * @param baseUrl 対象のURL
     * @return Cookie文字列の配列, Cookieが無い場合はnull
     */
    private static String[] getCookies(Context context, String baseUrl) {

        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();

        // for webview
        String cookie = cookieManager.getCookie(baseUrl);
        if (cookie != null) {
            // CookieManager gives all cookies for the URL as one 'a=1; b=2' string; splitting on
            // ';' leaves a leading space on each entry after the first, which callers trim.
            return cookie.split(";");
        }
        return null;
    }

}
