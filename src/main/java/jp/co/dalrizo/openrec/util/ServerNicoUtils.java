/*
 * Drives Nico account linking and video upload over Apache HttpClient, running each network call
 * on a worker thread and reporting through the listener interfaces at the bottom. Linking is a
 * chain: nicoAuth requests the OAuth2 authorize endpoint and captures the redirect target,
 * NicoAuthThread stores it via PreferencesUtils, and nicoToken posts the stored code to get access
 * and refresh tokens, which it also stores. nicoUploadAuth and nicoMovieUpload_v2 then read the
 * stored access token as a Bearer header. Cookies are loaded and saved through CookieUtils, and
 * these calls share state only through preferences and cookies.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.entity.CommonCoreData;
import jp.co.dalrizo.openrec.entity.NicoAuthData;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerNicoUtils {

    /**
     * Value of the "status" field in the token JSON that nicoToken treats as success; any other
     * value becomes an IOException carrying the response's error_message.
     */
    public final static int NICO_REQUEST_SUCCESS_STATUS = 0;
    /**
     * Status the authorize request expects; other codes are only logged, and the Location header
     * is still read.
     */
    public final static int RESPONSE_STATUS_REDIRECT = 302;
    private static final String TAG = ServerNicoUtils.class.getName();

    // OAuth2, under the setting openrec_nico_oauth_host
    private static final String NICO_OAUTH2_AUTHORIZE_PATH = "authorize?";
    private static final String NICO_OAUTH2_GET_TOKEN_PATH = "token";

    // Upload, under the setting openrec_nico_upload_host
    private static final String NICO_UPLOAD_AUTH_PATH = "auth";
    private static final String NICO_UPLOAD_VIDEO_V2_PATH = "v2/videos";

    /**
     * The path constants are joined to this resource string directly, so the resource value must
     * supply any separator before them.
     */
    private static String nicoUploadHost(Context context) {
        return context.getString(FileUtils.getResourceId(context, "openrec_nico_upload_host", "string"));
    }

    /**
     * Returns at once; the listener is called later on the new thread, not on the caller's thread.
     */
    public static void nicoAuth(Context context, CommonCoreData coreData, NicoAuthListener listener) {
        new NicoAuthThread(context, coreData, listener).start();
    }

    /**
     * Requests the authorize endpoint and returns the Location header of the response without
     * following it, or null when there is none or handling fails. Null arguments are sent as empty
     * strings.
     */
    public static String nicoAuth(final Context context, final String clientId, final String authCodeUrl) throws IOException {
        String cId = clientId;
        String aUrl = authCodeUrl;
        if (cId == null) {
            cId = "";
        }
        if (aUrl == null) {
            aUrl = "";
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", cId));
        params.add(new BasicNameValuePair("redirect_uri", aUrl));
        params.add(new BasicNameValuePair("response_type", "code"));
        params.add(new BasicNameValuePair("scope", "user user.videos.add"));

        String query = URLEncodedUtils.format(params, "utf-8");
        // The authorize path ends in "?", so the encoded query is appended directly, e.g.
        // "client_id=abc&redirect_uri=...&response_type=code&scope=user+user.videos.add", with the
        // scope's space encoded as "+".
        HttpGet httpGet = new HttpGet(CookieUtils.nicoOAuthHost(context) + NICO_OAUTH2_AUTHORIZE_PATH + query);
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Records whether stored cookies were attached; this decides below whether a response
        // without Location is retried.
        final boolean setCookies = CookieUtils.setNicoCookies(context, httpClient);
        final String cId1 = cId;
        final String aUrl1 = aUrl;
        // Returning false keeps the client on the first response, so the handler can read its
        // Location header instead of the page it points to.
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        });

        return httpClient.execute(httpGet, new ResponseHandler<String>() {
            @Override
            public String handleResponse(final HttpResponse response) throws IOException {
                String ret = null;
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != RESPONSE_STATUS_REDIRECT) {
                    LogUtils.LOGD(TAG, "response code:" + statusCode);
                }
                try {
                    Header fistHeader = response.getFirstHeader("Location");
                    // A Location header ends the exchange: cookies from this client are saved and
                    // the header value becomes the result.
                    if (fistHeader != null) {
                        CookieUtils.saveNicoCookies(context, httpClient);
                        ret = fistHeader.getValue();
                    } else if (setCookies) {
                        PreferencesUtils.clearNicoNicoPrefs(context);
                        ret = nicoAuth(context, cId1, aUrl1);
                    }
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
                return ret;
            }
        });
    }

    public static void nicoToken(Context context, CommonCoreData coreData, NicoTokenListener listener) {
        new NicoTokenThread(context, coreData, listener).start();
    }

    /**
     * Exchanges the stored authorization code for tokens and saves them. It returns true on
     * success and signals every failure by throwing NetworkException.
     */
    private static boolean nicoToken(final Context context, final String clientId, final String clientSecret, final String authCodeUrl) throws NetworkException {
        HttpPost httpPost = new HttpPost(CookieUtils.nicoOAuthHost(context) + NICO_OAUTH2_GET_TOKEN_PATH);
        String authCode = PreferencesUtils.getNicoAuthCode(context);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSecret));
        params.add(new BasicNameValuePair("redirect_uri", authCodeUrl));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        // Without a stored code the "code" field is left out rather than sent empty.
        if (!TextUtils.isEmpty(authCode)) {
            params.add(new BasicNameValuePair("code", authCode));
        }
        // Java guarantees UTF-8 support, so this catch is not expected to run.
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // The body is read whatever the HTTP status; success is decided by the JSON "status"
            // field instead.
            String responseBody = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    return EntityUtils.toString(response.getEntity());
                }
            });
            // A body that is not a JSON object raises JSONException, reported as NetworkException.
            JSONObject jObj = new JSONObject(responseBody);
            LogUtils.LOGD(TAG, "response status = " + jObj.optInt("status"));
            int status = jObj.optInt("status");
            if (status != NICO_REQUEST_SUCCESS_STATUS) {
                throw new IOException(jObj.optString("error_message"));
            }
            // getString throws when a token is missing, so preferences are written only when both
            // tokens are present.
            String access = jObj.getString("access_token");
            String refresh = jObj.getString("refresh_token");
            PreferencesUtils.setNicoToken(context, access, refresh);
            CookieUtils.saveOpenrecCookies(context, httpClient);
            return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    public static void nicoUploadAuth(Context context, NicoUploadAuthListener listener) {
        new NicoUploadAuthThread(context, listener).start();
    }

    /**
     * Posts to the upload auth endpoint with the stored access token, requires HTTP 200, and reads
     * the XML reply into a NicoAuthData. Fields whose elements are absent keep their default
     * values.
     */
    private static NicoAuthData nicoUploadAuth(Context context) throws NetworkException {
        HttpPost httpPost = new HttpPost(nicoUploadHost(context) + NICO_UPLOAD_AUTH_PATH);
        String access = PreferencesUtils.getNicoAccessToken(context);
        httpPost.setHeader("Authorization", "Bearer " + access);
        String acceptLanguage = LocaleUtils.getAcceptLanguage(context);
        httpPost.addHeader("Accept-Language", acceptLanguage);

        NicoAuthData entitiy = new NicoAuthData();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            String responseBody = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }
                    return EntityUtils.toString(response.getEntity());
                }
            });
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(responseBody));

            int eventType = xpp.getEventType();
            // Walks all parser events; an element name is matched wherever it is nested, so a
            // repeated name overwrites the field and the last one wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String elementName;
                if (eventType == XmlPullParser.START_TAG) {
                    elementName = xpp.getName();
                    // nextText reads the key's text and stops on its end tag. The other fields
                    // advance one event and take it only when it is text, so an empty element such
                    // as <id/> leaves the field unset.
                    if (elementName.equals("key")) {
                        entitiy.key = xpp.nextText();
                    } else if (elementName.equals("id")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            entitiy.id = xpp.getText();
                        }
                    } else if (elementName.equals("nickname")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            entitiy.nickname = xpp.getText();
                        }
                    } else if (elementName.equals("premium")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            entitiy.premium = xpp.getText();
                        }
                    } else if (elementName.equals("banned")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            entitiy.banned = xpp.getText();
                        }
                    } else if (elementName.equals("simple")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            entitiy.simple = xpp.getText();
                        }
                    } else if (elementName.equals("status")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            entitiy.status = xpp.getText();
                        }
                    }
                }
                // After a field is read this moves past its text or end tag; for unmatched events
                // it simply advances.
                eventType = xpp.next();
            }
            // Cookies are saved only after the whole document has parsed.
            CookieUtils.saveOpenrecCookies(context, httpClient);
            return entitiy;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (XmlPullParserException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * Builds and sends a multipart v2 upload request and blocks until the server answers. Only
     * HTTP 202 counts as success; anything else, or an I/O failure, throws NetworkException.
     */
    public static void nicoMovieUpload_v2(Context context, String movieTitle, String marksTitle, String movieIntro, String[] uploadTag, int nicoUtf8mb4UnsupportFlg, String filePath, final String movieId, boolean isPrivateUpload) throws NetworkException {
        HttpPost httpPost = new HttpPost(nicoUploadHost(context) + NICO_UPLOAD_VIDEO_V2_PATH);
        String access = PreferencesUtils.getNicoAccessToken(context);
        httpPost.setHeader("Authorization", "Bearer " + access);
        String acceptLanguage = LocaleUtils.getAcceptLanguage(context);
        httpPost.addHeader("Accept-Language", acceptLanguage);

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // title
        entityBuilder.addTextBody("video.title", getNicoEnableString(movieTitle, nicoUtf8mb4UnsupportFlg), ContentType.create("text/plain", Consts.UTF_8));

        // tag
        if (uploadTag != null && uploadTag.length > 0) {
            // At most the first five tags are sent, joined by spaces: {"a","b","c","d","e","f"}
            // gives "a b c d e".
            String tag = getNicoEnableString(uploadTag[0], nicoUtf8mb4UnsupportFlg);
            int max = uploadTag.length;
            if (max > 5) {
                max = 5;
            }
            for (int i = 1; i < max; i++) {
                tag += ' ' + getNicoEnableString(uploadTag[i], nicoUtf8mb4UnsupportFlg);
            }
            entityBuilder.addTextBody("video.tags", tag, ContentType.create("text/plain", Consts.UTF_8));
        }

        // Private uploads send video.public "0"; others send "1".
        if (isPrivateUpload) {
            entityBuilder.addTextBody("video.public", "0", ContentType.create("text/plain", Consts.UTF_8));
        } else {
            entityBuilder.addTextBody("video.public", "1", ContentType.create("text/plain", Consts.UTF_8));
        }

        // description
        String description;
        // Both parts present join with a newline, which getNicoEnableString turns into "<br>":
        // "Mark" and "Intro" give "Mark<br>Intro". With both empty a full-width space is used, so
        // a description field is always sent.
        if (!TextUtils.isEmpty(marksTitle) && !TextUtils.isEmpty(movieIntro)) {
            description = marksTitle + "\n" + movieIntro;
        } else if (!TextUtils.isEmpty(marksTitle)) {
            description = marksTitle;
        } else if (!TextUtils.isEmpty(movieIntro)) {
            description = movieIntro;
        } else {
            description = "　";
        }
        if (!TextUtils.isEmpty(description)) {
            entityBuilder.addTextBody("video.description", getNicoEnableString(description, nicoUtf8mb4UnsupportFlg), ContentType.create("text/plain", Consts.UTF_8));
        }

        // category
        entityBuilder.addTextBody("video.category", "game", ContentType.create("text/plain", Consts.UTF_8));

        // thumbnail time sec
        entityBuilder.addTextBody("thumbnail.time", "0", ContentType.create("text/plain", Consts.UTF_8));

        // thumbnail file
        Bitmap bitmap = RequestUtils.getThumbnailBitmap(context, filePath);
        String l_fileName = null;
        if (bitmap != null) {
            String niconame = "openrec-nicodata";
            String path = filePath.substring(0, filePath.lastIndexOf("/"));
            l_fileName = path + "/" + "l_" + niconame + ".jpeg";
            UploadFileUtils.trimmingImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), l_fileName, 1);
            File f = new File(l_fileName);
            entityBuilder.addBinaryBody("thumbnail.file", f, ContentType.create("image/jpeg"), f.getName());
        }

        // movie file
        File f = new File(filePath);
        // The video part always uses the video/mp4 content type and keeps the file's own name.
        entityBuilder.addBinaryBody("video.file", f, ContentType.create("video/mp4"), f.getName());

        // The wrapper's progress value is divided by 100 before being reported, e.g. 50 becomes
        // 0.5.
        ProgressHttpEntityWrapper.ProgressCallback callback = new ProgressHttpEntityWrapper.ProgressCallback() {
            @Override
            public void progress(float progress) {
                CoreUtils.onVideoUploadProgressed(movieId, CoreUtils.VIDEO_TYPE_NICO, progress / 100.0f);
            }
        };
        // The wrapper reports progress while the multipart body is being written to the
        // connection.
        httpPost.setEntity(new ProgressHttpEntityWrapper(entityBuilder.build(), callback));

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 202) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }
                    return EntityUtils.toString(response.getEntity());
                }
            });
            // The thumbnail is removed only after a 202 response; l_fileName is null when no
            // thumbnail was made.
            CookieUtils.saveOpenrecCookies(context, httpClient);
            FileUtils.removeFiles(l_fileName);
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * With flag 1, strips every surrogate pair, i.e. characters outside the Basic Multilingual
     * Plane such as many emoji; with any other flag the text is kept. Both paths then replace each
     * "\n" with "<br>". Trace "A😀\nB": 'A' is kept, the high surrogate skips itself and its
     * partner, and the result is "A<br>B".
     */
    private static String getNicoEnableString(String move, int nicoUtf8mb4UnsupportFlg) {
        String ret;
        if (nicoUtf8mb4UnsupportFlg == 1) {
            StringBuilder sBuilder = new StringBuilder();
            for (int i = 0; i < move.length(); i++) {
                char c = move.charAt(i);
                boolean h = Character.isHighSurrogate(c);
                boolean l = Character.isLowSurrogate(c);
                if (h || l) {
                    // Skipping the next char drops the low half of a pair; a lone surrogate also
                    // drops whatever follows it.
                    i++;
                } else {
                    sBuilder.append(c);
                }
            }
            // Only "\n" is replaced; "\r" characters are kept.
            ret = sBuilder.toString().replaceAll("\n", "<br>");
        } else {
            ret = move.replaceAll("\n", "<br>");
        }
        return ret;
    }

    /**
     * Copies the client credentials from coreData at construction, so later changes to that object
     * do not affect a started thread.
     */
    private static class NicoAuthThread extends Thread {
        private final NicoAuthListener mListener;
        private final Context mContext;
        private final String mClientId;
        private final String mClientSecret;
        private final String mCallbackUrl;

        public NicoAuthThread(Context context, CommonCoreData coreData, NicoAuthListener listener) {
            mContext = context;
            mClientId = coreData.nicoClientId;
            mClientSecret = coreData.nicoClientSecret;
            mCallbackUrl = coreData.nicoCallbackUrl;
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                // Empty result gives onError. A redirect not starting with the callback URL goes
                // to onFailed with that URL. A match is stored for nicoToken to read. A null
                // callback URL throws here and ends in onError.
                String aUrl = ServerNicoUtils.nicoAuth(mContext, mClientId, mCallbackUrl);
                if (TextUtils.isEmpty(aUrl)) {
                    this.mListener.onError();
                    return;
                } else if (!aUrl.startsWith(mCallbackUrl)) {
                    this.mListener.onFailed(aUrl);
                    return;
                } else {
                    PreferencesUtils.setNicoAuthCode(this.mContext, aUrl);
                }
            } catch (Exception e) {
                this.mListener.onError();
                return;
            }

            // When a usable token is already stored the exchange is skipped; otherwise any token
            // failure ends in onFailedGetToken.
            if (PreferencesUtils.isEnableNicoToken(this.mContext)) {
                this.mListener.onSuccess();
            } else {
                try {
                    if (ServerNicoUtils.nicoToken(this.mContext, this.mClientId, this.mClientSecret, this.mCallbackUrl)) {
                        this.mListener.onSuccess();
                    } else {
                        this.mListener.onFailedGetToken();
                    }
                } catch (Exception e) {
                    this.mListener.onFailedGetToken();
                }
            }
        }
    }

    /**
     * Created only by the public nicoToken overload, which starts it at once.
     */
    private static class NicoTokenThread extends Thread {
        private final NicoTokenListener mListener;
        private final Context mContext;
        private final String mClientId;
        private final String mClientSecret;
        private final String mCallbackUrl;

        private NicoTokenThread(Context context, CommonCoreData coreData, NicoTokenListener listener) {
            mContext = context;
            mClientId = coreData.nicoClientId;
            mClientSecret = coreData.nicoClientSecret;
            mCallbackUrl = coreData.nicoCallbackUrl;
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                // Any exception from the exchange, not just NetworkException, is reported as
                // onFailed.
                if (ServerNicoUtils.nicoToken(mContext, mClientId, mClientSecret, mCallbackUrl)) {
                    mListener.onSuccess();
                } else {
                    mListener.onFailed();
                }
            } catch (Exception e) {
                mListener.onFailed();
            }
        }
    }

    /**
     * Calls nicoUploadAuth on its own thread and passes the parsed data to the listener; failures
     * are logged and reported as onError.
     */
    private static class NicoUploadAuthThread extends Thread {
        private final NicoUploadAuthListener mListener;
        private final Context mContext;

        public NicoUploadAuthThread(Context context, NicoUploadAuthListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                NicoAuthData ret = ServerNicoUtils.nicoUploadAuth(mContext);
                if (ret != null) {
                    mListener.onResponse(ret);
                } else {
                    mListener.onError();
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
                mListener.onError();
            }
        }
    }

    /**
     * Callbacks run on the worker thread started by nicoAuth, so implementations must switch
     * threads themselves before touching UI.
     */
    public interface NicoAuthListener {
        void onError();

        void onSuccess();

        /**
         * Receives the redirect target that did not start with the configured callback URL.
         */
        void onFailed(String result);

        void onFailedGetToken();
    }

    public interface NicoUploadAuthListener {
        void onError();

        void onResponse(NicoAuthData authData);
    }

    public interface NicoTokenListener {
        void onFailed();

        void onSuccess();
    }

    /**
     * Carries the message and cause of the I/O, JSON or XML error it wraps.
     */
    public static class NetworkException extends Exception {

        public NetworkException(String detailMessage, Exception e) {
            super(detailMessage, e);
        }
    }
}
