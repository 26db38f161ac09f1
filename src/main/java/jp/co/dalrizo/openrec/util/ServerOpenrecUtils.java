/*
 * Wraps the app's HTTP calls to the openrec API. Each request method builds an HttpPost against a
 * path under the host string resource and adds identity headers and a form or multipart body. It
 * then runs the request on a new DefaultHttpClient that is loaded with the stored cookies and the
 * stored user agent. Response bodies go through getJsonObject, which turns a non-zero "status"
 * field or an unparsable body into a NetworkException; on success the cookies are saved back. Any
 * other failure is wrapped into a NetworkException with network status 420, so callers handle one
 * exception type. addMovieInfo and postMoviePage run their request on a new thread and report
 * through listener interfaces.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.entity.HomeCoreData;
import jp.co.dalrizo.openrec.entity.MovieInfo;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.entity.UploadKeyInfo;
import jp.co.dalrizo.openrec.entity.UserInputData;
import jp.co.dalrizo.openrec.service.UploadVideo;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no mutable state of its own. Each request builds its own DefaultHttpClient, and anything
 * carried from call to call goes through CookieUtils, PreferencesUtils and LoginUserInfo.
 */
public class ServerOpenrecUtils {
	private static final String TAG = ServerOpenrecUtils.class.getName();
	/**
	 * Integer value representing normal status.
	 */
	public static final int RESPONSE_STATUS_SUCCESS = 0;
	/**
	 * Integer value representing error status.
	 */
	public static final int RESPONSE_STATUS_FAILED = -1;
	/**
	 * Integer value representing redirect status.
	 */
	public static final int RESPONSE_STATUS_REDIRECT = 302;
	/**
	 * Integer value representing status that the account was already cleared.
	 */
	public static final int RESPONSE_STATUS_CLEARED_ACCOUNT = -3;

	/**
	 * String value representing success status upload video.
	 */
	public static final String NOTIFY_UPLOAD_STATUS_TPY_SUCCESS = "2";
	/**
	 * String value representing failed status upload video.
	 */
	public static final String NOTIFY_UPLOAD_STATUS_TPY_FAILED = "3";

	/**
	 * Generate additional headers with the informations of the logged-in user and {@code context}.
	 */
	public static Header[] getAdditionalHeader(Context context) throws NetworkException {
		LoginUserInfo loginUserInfo = LoginUserInfo.getInstance(context.getApplicationContext());

		String uuid;
		String appKey;
		String userToken;
		uuid = loginUserInfo.getUuid();
		appKey = PreferencesUtils.getAppKey(context);
		userToken = loginUserInfo.getUserToken();

		// Headers are added in a fixed order: Uuid, Key, sdk-ver, then optionally Token and
		// Random, then Accept-Language.
		List<Header> headerList = new ArrayList<Header>();
		headerList.add(new BasicHeader("Uuid",uuid));
		headerList.add(new BasicHeader("Key", appKey));
		headerList.add(new BasicHeader("sdk-ver", getVersion()));
		// Token and Random are sent only when a user token exists. Token is the lowercase hex
		// SHA-1 of the 20-letter random string with the user token appended. Only that hash, never
		// the user token itself, goes into a header, and the server receives the Random value it
		// needs to recompute the hash.
		if (userToken != null) {
			String random = randomString(20);
			String token = sha1(random + userToken);
			headerList.add(new BasicHeader("Token", token));
			headerList.add(new BasicHeader("Random", random));
		}

		// Only this overload adds Accept-Language; the two-argument overload below leaves it out.
		String header = LocaleUtils.getAcceptLanguage(context);
		headerList.add(new BasicHeader("Accept-Language", header));

		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		return headers;
	}

	/**
	 * @param context
	 *            Used to get the app key
	 * @param loginUserInfo
	 *            Used to create headers for http request
	 * @return return the headers
	 */
	public static Header[] getAdditionalHeader(Context context, LoginUserInfo loginUserInfo) {
		// Builds the same header set as the one-argument overload from a caller-supplied
		// LoginUserInfo, but without Accept-Language, and it declares no NetworkException.
		String uuid;
		String appKey;
		String userToken;
		uuid = loginUserInfo.getUuid();
		appKey = PreferencesUtils.getAppKey(context);
		userToken = loginUserInfo.getUserToken();

		List<Header> headerList = new ArrayList<Header>();
		headerList.add(new BasicHeader("Uuid",uuid));
		headerList.add(new BasicHeader("Key", appKey));
		headerList.add(new BasicHeader("sdk-ver", getVersion()));
		if (userToken != null) {
			String random = randomString(20);
			String token = sha1(random + userToken);
			headerList.add(new BasicHeader("Token", token));
			headerList.add(new BasicHeader("Random", random));
		}

		Header[] headers = new Header[headerList.size()];
		headerList.toArray(headers);
		return headers;
	}

	/**
	 * Prepare for using openrec. Create user agent and store it in preferences.
	 */
	public static String prepare(Context context) {
		// get default sp user-agent
		WebView webView = new WebView(context);
		// The WebView is created only to read the platform's default user-agent string. The result
		// has the form "<platform agent> sdk-ver:2.11".
		String spUserAgent = webView.getSettings().getUserAgentString();
		// create our user-agent with version
		String userAgent = spUserAgent + " " + getVersionString();
		// destroy reference
		webView.destroy();
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		// save to preferences
		PreferencesUtils.setUserAgent(context, userAgent);
		// The saved value is what setUserAgent reads later, so this method runs only when no user
		// agent is stored yet.
		return userAgent;
	}

	/**
	 * Used to request a sns. Directly to openrec_api.
	 *
	 * @param shareType
	 *            Type of social network. I.e: facebook, twitter,...
	 * @return Uri to a sns login page
	 */
	public static String requestSns(final Context context, final String shareType) throws NetworkException {
		// The server is expected to answer with a 302 redirect; this method returns that
		// redirect's Location header as the login URL instead of following it.
		final String url = context.getString(R.string.openrec_api_host) + "mobile_api/share/login_2";

		try {
			HttpPost post = new HttpPost(url);
			post.setHeaders(getAdditionalHeader(context));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("share_type", shareType));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			final DefaultHttpClient httpClient = new DefaultHttpClient();
			CookieUtils.setOpenrecCookies(context, httpClient);
			setUserAgent(httpClient, context);

			// do not auto redirect
			httpClient.setRedirectHandler(new DefaultRedirectHandler() {
				// Returning false stops the client from following redirects, so the 302 reaches
				// the handler below with its Location header intact.
				@Override
				public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
					return false;
				}
			});

			return httpClient.execute(post, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					// Every status except 302 is a failure. getJsonObject runs first, so a body
					// with a non-zero "status" raises its own error_message. A body that parses
					// with status 0 still falls through to the generic throw; for example, 200
					// with {"status":0} gives NetworkException(200, 0, ...).
					if (statusCode != RESPONSE_STATUS_REDIRECT) {
						String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
						getJsonObject(statusCode, responseString);
						throw new NetworkException(statusCode, 0, "response string = " + responseString);
					} else {
						// Cookies are saved only on the redirect path, before the URL is returned.
						CookieUtils.saveOpenrecCookies(context, httpClient);
						return response.getFirstHeader("Location").getValue();
					}
				}
			});
		} catch (NetworkException e) {
			// Rethrown unchanged so the HTTP and openrec status codes from the handler are kept.
			throw e;
		} catch (Exception e) {
			// Everything else becomes a NetworkException with network status 420 and openrec
			// status 0. This includes I/O errors and a 302 with no Location header, where
			// getFirstHeader returns null and getValue then fails.
			throw new NetworkException(420, 0, e.getMessage(), e);
		}
	}

	/**
	 * Builds its headers by hand instead of calling getAdditionalHeader. Uuid is sent only for a
	 * non-null appUserId, the user token comes from PreferencesUtils, and Os-version and
	 * "Sdk-version" are used. The method returns the "data" object of the response.
	 */
	public static JSONObject registerUser(Context context, String appUserId) throws NetworkException {
		final String url = context.getString(R.string.openrec_api_host) + "mobile_api/create_recxuser_2";

		HttpPost httpPost = new HttpPost(url);
		if (appUserId != null) {
			httpPost.addHeader("Uuid", appUserId);
		}
		httpPost.addHeader("Key", PreferencesUtils.getAppKey(context));
		httpPost.addHeader("Os-version", Integer.toString(Build.VERSION.SDK_INT));
		httpPost.addHeader("Sdk-version", getVersion());
		// set default language
		String acceptLang = LocaleUtils.getAcceptLanguage(context);
		httpPost.addHeader("Accept-Language", acceptLang);

		// Uses the same Token/Random scheme as getAdditionalHeader, but reads the stored
		// preference token.
		String userToken = PreferencesUtils.getUserToken(context);
		if (userToken != null) {
			String random = randomString(20);
			String token = sha1(random + userToken);
			httpPost.addHeader("Token", token);
			httpPost.addHeader("Random", random);
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nickname", PreferencesUtils.getNickname(context)));
		// The level is sent as a decimal string, for example level 5 becomes "5".
		params.add(new BasicNameValuePair("level", Integer.toString(PreferencesUtils.getLevel(context))));
		params.add(new BasicNameValuePair("player_id", PreferencesUtils.getPlayerId(context)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is rejected, the stack trace is printed and the request is sent without a
			// body.
			e.printStackTrace();
		}

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieUtils.setOpenrecCookies(context, httpClient);
		setUserAgent(httpClient, context);

		try {
			String responseString = httpClient.execute(httpPost, new ResponseHandler<String>() {

				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					// Only 200 is accepted; any other status throws before the body is read.
					if (statusCode == HttpStatus.SC_OK) {
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					} else {
						throw new NetworkException(statusCode, 0, "bad response status. statusCode = " + statusCode);
					}
				}
			});
			// SC_OK is passed because the handler has already required a 200, so any exception
			// raised here carries network status 200 and the server's JSON status.
			JSONObject responseObj = getJsonObject(HttpStatus.SC_OK, responseString);
			JSONObject dataObj = null;
			try {
				// A missing or non-object "data" field is only logged, and null is returned, so
				// callers must handle a null result.
				dataObj = responseObj.getJSONObject("data");
			} catch (JSONException e) {
				LogUtils.LOGE(TAG, e);
			}

			// Cookies are saved only once the JSON status has been checked as 0.
			CookieUtils.saveOpenrecCookies(context, httpClient);
			return dataObj;
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException(420, 0, e.getMessage(), e);
		}
	}

	/**
	 * Send info of movie.
	 *
	 * @param context
	 *            Used to get the api host and headers
	 * @param postCoreData
	 *            Level, score and metadata of the game.
	 * @param userData
	 *            Recording info (title, comment, ...)
	 * @param listener
	 *            listener for result
	 */
	public static void addMovieInfo(final Context context, final PostCoreData postCoreData, final UserInputData userData,
			final EditVideoData videoData, final int playTime, final AddMovieInfoListener listener) {
		// Returns at once. The request runs on a new AddMovieInfoThread, and the listener is
		// called on that thread, not the caller's.
		new AddMovieInfoThread(context, postCoreData, userData, videoData, playTime, listener).start();
	}

	/**
	 * @param context
	 *            Used to get the api host and headers
	 * @param postCoreData
	 *            Level, score and metadata of the game.
	 * @param userData
	 *            Recording info (title, comment, ...)
	 */

	private static MovieInfo addMovieInfoInternal(final Context context, final PostCoreData postCoreData,
			final UserInputData userData, final EditVideoData videoData, final String playTime) throws NetworkException {
		// Every part is a text/plain UTF-8 text body. A null title, comment or metaData is sent as
		// an empty string; the other values are passed as they are.
		HttpPost httpPost = new HttpPost(context.getString(R.string.openrec_api_host) + "mobile_api/add_movie_info_v5");
		httpPost.setHeaders(getAdditionalHeader(context));

		MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
		multiPartEntityBuilder.addTextBody("title", (userData.title == null) ? "" : userData.title,
				ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("introduction", (userData.comment == null) ? "" : userData.comment,
				ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("play_time", playTime, ContentType.create("text/plain", Consts.UTF_8));

		// Each share flag is sent as "1" when true and "4" when false.
		multiPartEntityBuilder.addTextBody("share_to_youtube",
				userData.shareToYoutube ? "1" : "4",
				ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("share_to_nico",
				userData.shareToNico ? "1" : "4",
				ContentType.create("text/plain", Consts.UTF_8));
		// movie_type is always sent as "0".
		multiPartEntityBuilder.addTextBody("movie_type", "0", ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("width", videoData.getGameVideoWidth(),
				ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("height", videoData.getGameVideoHeight(),
				ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("level", postCoreData.getLevel(),
				ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("score", postCoreData.getScore(),
				ContentType.create("text/plain", Consts.UTF_8));
		multiPartEntityBuilder.addTextBody("meta_data", (postCoreData.metaData == null) ? "" : postCoreData.metaData,
				ContentType.create("text/plain", Consts.UTF_8));

		// The face-camera size is sent only when both fields are positive. A zero or negative
		// width or height leaves out both facecam parts.
		if (videoData.faceVideoWidth > 0 && videoData.faceVideoHeight > 0) {
			multiPartEntityBuilder.addTextBody("facecam_width", videoData.getFaceVideoWidth(),
					ContentType.create("text/plain", Consts.UTF_8));
			multiPartEntityBuilder.addTextBody("facecam_height", videoData.getFaceVideoHeight(),
					ContentType.create("text/plain", Consts.UTF_8));
		}
		httpPost.setEntity(multiPartEntityBuilder.build());

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieUtils.setOpenrecCookies(context, httpClient);
		setUserAgent(httpClient, context);
		try {
			String responseString = httpClient.execute(httpPost, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						// No charset is given here, so EntityUtils uses the response's declared
						// charset or falls back to its default.
						return EntityUtils.toString(response.getEntity());
					} else {
						throw new NetworkException(statusCode, 0, "bad response status. statusCode = " + statusCode);
					}
				}
			});
			JSONObject responseObj = getJsonObject(HttpStatus.SC_OK, responseString);
			// Unlike registerUser, a missing "data" object throws a JSONException here, and it is
			// wrapped below with network status 420.
			JSONObject data = responseObj.getJSONObject("data");
			MovieInfo movieInfo = new MovieInfo(data);
			CookieUtils.saveOpenrecCookies(context, httpClient);
			// Metadata is cleared only after the movie info has been built and cookies saved, so a
			// failed request leaves it in place.
			CoreUtils.clearMetadata();
			return movieInfo;
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException(420, 0, e.getMessage(), e);
		}
	}

	/**
	 * Get the upload key of the movie.
	 *
	 * @return UploadKeyInfo
	 */
	public static UploadKeyInfo getUploadKey(Context context, int movieId) throws NetworkException {
		// Sends a single multipart field, movie_id, and builds an UploadKeyInfo from the
		// response's "data" object.
		HttpPost httpPost = new HttpPost(context.getString(R.string.openrec_api_host) + "mobile_api/get_upload_key");
		httpPost.setHeaders(getAdditionalHeader(context));

		MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
		multiPartEntityBuilder.addTextBody("movie_id", String.valueOf(movieId),
				ContentType.create("text/plain", Consts.UTF_8));
		httpPost.setEntity(multiPartEntityBuilder.build());

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieUtils.setOpenrecCookies(context, httpClient);
		setUserAgent(httpClient, context);
		try {
			String responseString = httpClient.execute(httpPost, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return EntityUtils.toString(response.getEntity());
					} else {
						throw new NetworkException(statusCode, 0, "bad response status. statusCode = " + statusCode);
					}
				}
			});
			JSONObject responseObj = getJsonObject(HttpStatus.SC_OK, responseString);
			JSONObject data = responseObj.getJSONObject("data");
			UploadKeyInfo uploadKeyInfo = new UploadKeyInfo(data);
			CookieUtils.saveOpenrecCookies(context, httpClient);
			// Clears the CoreUtils metadata on success, just as addMovieInfoInternal does.
			CoreUtils.clearMetadata();
			return uploadKeyInfo;
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException(420, 0, e.getMessage(), e);
		}
	}

	/**
	 * Notify the upload status of movie.
	 */
	public static boolean notifyUploadStatus(final Context context, final UploadVideo.Entity entity) throws NetworkException {
		// Form fields are taken from the upload entity. The numeric statuses are sent as decimal
		// strings, and reference_id and tags are sent as they are.
		HttpPost httpPost = new HttpPost(context.getString(R.string.openrec_api_host) + "mobile_api/notify_upload_status_v5");
		httpPost.setHeaders(getAdditionalHeader(context));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("movie_id", String.valueOf(entity.movie_id)));
		params.add(new BasicNameValuePair("ot_status", String.valueOf(entity.ot_status)));
		params.add(new BasicNameValuePair("bt_status", String.valueOf(entity.bt_status)));
		params.add(new BasicNameValuePair("st_status", String.valueOf(entity.st_status)));
		params.add(new BasicNameValuePair("gv_status", String.valueOf(entity.gv_status)));
		params.add(new BasicNameValuePair("reference_id", entity.reference_id));
		params.add(new BasicNameValuePair("tags", entity.metaTags));

		// -1 marks an optional status as absent: the status and its paired reference id are then
		// left out. For example, cv_status -1 with av_status 2 sends only av_status and
		// voice_refer_id.
		if (entity.cv_status != -1) {
			params.add(new BasicNameValuePair("cv_status", String.valueOf(entity.cv_status)));
			params.add(new BasicNameValuePair("facecam_refer_id", entity.facecam_refer_id));
		}
		if (entity.av_status != -1) {
			params.add(new BasicNameValuePair("av_status", String.valueOf(entity.av_status)));
			params.add(new BasicNameValuePair("voice_refer_id", entity.voice_refer_id));
		}
		params.add(new BasicNameValuePair("twitter_flg", String.valueOf(entity.twitter_flg)));
		params.add(new BasicNameValuePair("facebook_flg", String.valueOf(entity.facebook_flg)));
		// openrec_flg is left out when it is -1, while twitter_flg and facebook_flg are always
		// sent.
		if (entity.openrec_flg != -1) {
			params.add(new BasicNameValuePair("openrec_flg", String.valueOf(entity.openrec_flg)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieUtils.setOpenrecCookies(context, httpClient);
		setUserAgent(httpClient, context);

		try {
			String responseString = httpClient.execute(httpPost, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					// Progress is reported as 1.0 for the openrec video type as soon as the status
					// is 200. This happens before the body is read and before getJsonObject checks
					// the JSON status, so it fires even when that check then throws.
					if (statusCode == HttpStatus.SC_OK) {
						// Notify finish progress of upload.
						CoreUtils.onVideoUploadProgressed(String.valueOf(entity.movie_id), CoreUtils.VIDEO_TYPE_OPENREC, 1.0f);
						return EntityUtils.toString(response.getEntity());
					} else {
						throw new NetworkException(statusCode, 0, "bad response status. statusCode = " + statusCode);
					}
				}
			});
			JSONObject responseObj = getJsonObject(HttpStatus.SC_OK, responseString);
			LogUtils.LOGD(TAG, "response = " + responseObj);
			CookieUtils.saveOpenrecCookies(context, httpClient);
			// Never returns false: every failure leaves as a NetworkException.
			return true;
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException(420, 0, e.getMessage(), e);
		}
	}

	/**
	 * movie_id is always sent. youtube_id, youtube_status and nico_status are each added only when
	 * their argument is non-null, so a call with only nc_status sends two fields.
	 */
	public static boolean notifyUploadStatustpy(final Context context, final int movieId, final String ytId,
			final String yt_status, final String nc_status) throws NetworkException {
		HttpPost httpPost = new HttpPost(context.getString(R.string.openrec_api_host) + "mobile_api/notify_upload_status_tpy");
		httpPost.setHeaders(getAdditionalHeader(context));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("movie_id", String.valueOf(movieId)));
		if (ytId != null) {
			params.add(new BasicNameValuePair("youtube_id", ytId));
		}
		if (yt_status != null) {
			params.add(new BasicNameValuePair("youtube_status", yt_status));
		}
		if (nc_status != null) {
			params.add(new BasicNameValuePair("nico_status", nc_status));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieUtils.setOpenrecCookies(context, httpClient);
		setUserAgent(httpClient, context);

		try {
			String responseString = httpClient.execute(httpPost, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return EntityUtils.toString(response.getEntity());
					} else {
						throw new NetworkException(statusCode, 0, "bad response status. statusCode = " + statusCode);
					}
				}
			});
			JSONObject responseObj = getJsonObject(HttpStatus.SC_OK, responseString);
			LogUtils.LOGD(TAG, "response = " + responseObj);
			CookieUtils.saveOpenrecCookies(context, httpClient);
			// Returns true only after the JSON status is 0 and cookies are saved.
			return true;
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException(420, 0, e.getMessage(), e);
		}
	}

	/**
	 * @param iconPath
	 *            value sent as the icon image
	 */
	public static boolean updateUserIcon(Context context, String iconPath) throws NetworkException {
		// Posts to a community page path, not to mobile_api.
		HttpPost httpPost = new HttpPost(context.getString(R.string.openrec_api_host) + "community/mypage/update_user_icon");
		httpPost.setHeaders(getAdditionalHeader(context));

		MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
		// The recx_csrf_token part is added only when CookieUtils finds that cookie. iconPath is
		// sent as a plain text part, not as a file upload.
		String recxCsrfCookie = CookieUtils.getRecxCsrfCookie(context);
		if (recxCsrfCookie != null) {
			multiPartEntityBuilder.addTextBody("recx_csrf_token", recxCsrfCookie,
					ContentType.create("text/plain", Consts.UTF_8));
		}
		multiPartEntityBuilder.addTextBody("icon_image", iconPath, ContentType.create("text/plain", Consts.UTF_8));
		httpPost.setEntity(multiPartEntityBuilder.build());

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieUtils.setOpenrecCookies(context, httpClient);
		setUserAgent(httpClient, context);
		try {
			String responseString = httpClient.execute(httpPost, new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return EntityUtils.toString(response.getEntity());
					} else {
						throw new NetworkException(statusCode, 0, "bad response status. statusCode = " + statusCode);
					}
				}
			});
			JSONObject responseObj = getJsonObject(HttpStatus.SC_OK, responseString);
			LogUtils.LOGD(TAG, "response = " + responseObj);
			CookieUtils.saveOpenrecCookies(context, httpClient);
			return true;
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException(420, 0, e.getMessage(), e);
		}
	}

	/**
	 * Each character is nextInt(26) added to 'A', a value from 65 to 90, so the result is
	 * uppercase A to Z only. For example, a draw of 2 gives 'C'. A length of 0 gives an empty
	 * string.
	 */
	static String randomString(int lenOfRandomString) {
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder();
		char randomChar;

		for (int i = 0; i < lenOfRandomString; i++) {
			randomChar = (char) (random.nextInt(26) + 'A');
			builder.append(randomChar);
		}

		return builder.toString();
	}

	/**
	 * Returns 40 lowercase hex characters. For a byte, "%02x" prints its unsigned value, so a byte
	 * of -1 becomes "ff". The input is encoded with the platform default charset.
	 */
	static String sha1(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(source.getBytes());

			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				result.append(String.format("%02x", b));
			}

			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run; it is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Overrides the client's USER_AGENT parameter with the stored agent, and builds it through
	 * prepare when nothing is stored yet. postMoviePage does not call this, so its requests keep
	 * the client's default agent.
	 */
	static void setUserAgent(DefaultHttpClient httpClient, Context context) {
		// override http useragent with our own. (don't use platform's)
		String userAgent = PreferencesUtils.getUserAgent(context);
		if (userAgent == null) {
			userAgent = prepare(context);
		}
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	/**
	 * Appended to the WebView user agent by prepare.
	 */
	public static String getVersionString() {
		return "sdk-ver:" + getVersion();
	}

	/**
	 * Sent as the sdk-ver header by getAdditionalHeader and as Sdk-version by registerUser.
	 */
	public static String getVersion() {
		return "2.11";
	}

	/**
	 * statusCode is used only to label the exceptions. The parsed object is returned only when its
	 * "status" is 0. A body that is not JSON, or has no integer "status", throws
	 * NetworkException(statusCode, 0, body).
	 */
	static JSONObject getJsonObject(int statusCode, String responseString) throws NetworkException {
		JSONObject responseObj;
		try {
			responseObj = new JSONObject(responseString);
			int openrecStatus = responseObj.getInt("status");
			// A non-zero status throws with the server's error_message. For example,
			// {"status":-3,"error_message":"x"} gives NetworkException(statusCode, -3, "x"), and
			// -3 equals RESPONSE_STATUS_CLEARED_ACCOUNT.
			if (openrecStatus != RESPONSE_STATUS_SUCCESS) {
				try {
					throw new NetworkException(statusCode, openrecStatus, responseObj.getString("error_message"));
				} catch (JSONException e) {
					LogUtils.LOGE(TAG, e);
					throw new NetworkException(statusCode, openrecStatus, "response string = " + responseString);
				}
			}
		} catch (JSONException e) {
			LogUtils.LOGE(TAG, e);
			throw new NetworkException(statusCode, 0, "response string = " + responseString);
		}
		return responseObj;
	}

	/**
	 * Carries the HTTP status (420 for wrapped local failures) and the server's JSON status (0
	 * when unknown). Extending IOException lets ResponseHandler.handleResponse throw it, and
	 * execute passes it to the caller unchanged.
	 */
	public static class NetworkException extends IOException {
		private final String mExceptionMessage;
		public final int networkStatus;
		public final int openrecStatus;

		public NetworkException(int networkStatus, int openrecStatus, String message, Exception e) {
			super(message, e);
			this.networkStatus = networkStatus;
			this.openrecStatus = openrecStatus;
			mExceptionMessage = message;
		}

		public NetworkException(int networkStatus, int openrecStatus, String message) {
			super(message);
			this.networkStatus = networkStatus;
			this.openrecStatus = openrecStatus;
			mExceptionMessage = message;
		}

		/**
		 * Returns the message exactly as given to the constructor, null included; postMoviePage
		 * passes null.
		 */
		@Override
		public String getMessage() {
			return mExceptionMessage;
		}

	}

	/** @hide */
	private static class AddMovieInfoThread extends Thread {

		/**
		 * All inputs are captured at construction and are only read by run.
		 */
		final Context mContext;
		final PostCoreData mPostCoreData;
		final UserInputData mUserInputData;
		final EditVideoData mEditVideoData;
		final String mDuration;
		final AddMovieInfoListener mListener;

		public AddMovieInfoThread(Context context, PostCoreData postCoreData, UserInputData userData, EditVideoData videoData, int playTime, AddMovieInfoListener listener) {
			mContext = context;
			mPostCoreData = postCoreData;
			mUserInputData = userData;
			mEditVideoData = videoData;
			// The play time is turned into a decimal string here, so 95 is sent as "95".
			mDuration = String.valueOf(playTime);
			mListener = listener;
		}

		@Override
		public void run() {
			try {
				// Only NetworkException is caught. An unchecked exception from
				// addMovieInfoInternal or from the listener's onResponse ends the thread without
				// calling onError.
				MovieInfo movieInfo = addMovieInfoInternal(mContext, mPostCoreData, mUserInputData, mEditVideoData, mDuration);
				mListener.onResponse(movieInfo, mPostCoreData, mUserInputData, mEditVideoData);
			} catch (ServerOpenrecUtils.NetworkException e) {
				mListener.onError(e);
			}
		}
	}

	/**
	 * Called on the worker thread: onResponse receives the created MovieInfo along with the
	 * original inputs, and onError receives the request's failure.
	 */
	public interface AddMovieInfoListener {
		public void onResponse(MovieInfo movieInfo, PostCoreData postCoreData, UserInputData userData, EditVideoData videoData);
		public void onError(NetworkException e);
	}

	/** @hide */
	public static void postMoviePage(final Context context, final String url, final HomeCoreData homeCoreData,
			final ServerOpenrecListener<String> listener) {
		// Posts to the caller-given url rather than the host resource. It runs on a new thread and
		// reports to the listener from that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost(url);
				// The request gets a fresh, empty BasicHttpParams.
				HttpParams httpParams = new BasicHttpParams();
				httpPost.setParams(httpParams);

				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("conditions", homeCoreData.conditions));
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					LogUtils.LOGE(TAG, e);
					// Reports the encoding failure and stops before any client is created.
					listener.onError(e);
					return;
				}

				final DefaultHttpClient httpClient = new DefaultHttpClient();
				CookieUtils.setOpenrecCookies(context, httpClient);

				String responseString = null;
				Exception responseException = null;
				try {
					// The headers are set inside the try, so a NetworkException from
					// getAdditionalHeader reaches the listener instead of escaping the thread.
					httpPost.setHeaders(getAdditionalHeader(context));
					responseString = httpClient.execute(httpPost, new ResponseHandler<String>() {
						@Override
						public String handleResponse(HttpResponse response) throws IOException {
							int statusCode = response.getStatusLine().getStatusCode();
							if (statusCode == HttpStatus.SC_OK) {
								// Cookies are saved on a 200 before the body is read. The body is
								// never passed through getJsonObject, so the listener receives the
								// raw string whatever its JSON status.
								CookieUtils.saveOpenrecCookies(context, httpClient);
								return EntityUtils.toString(response.getEntity(), "UTF-8");
							} else {
								// This failure carries a null message.
								throw new NetworkException(statusCode, 0, null);
							}
						}
					});
				} catch (NetworkException e) {
					LogUtils.LOGE(TAG, e);
					responseException = e;
				} catch (Exception e) {
					LogUtils.LOGE(TAG, e);
					responseException = new NetworkException(420, 0, e.getMessage(), e);
				} finally {
					// The connection manager is shut down on success and on failure. The handler
					// has already read the body into a string by this point, so shutting down does
					// not affect responseString.
					httpClient.getConnectionManager().shutdown();
				}

				// Exceptions thrown by the listener are logged here so they do not end the thread
				// uncaught.
				try {
					if (responseException != null) {
						listener.onError(responseException);
					} else {
						listener.onResponse(responseString);
					}
				} catch (Exception e) {
					LogUtils.LOGE(TAG, e);
				}
			}
		}).start();
    }

	/** @hide */
	public interface ServerOpenrecListener<T> {
		/**
		 * Receives the raw response body, decoded as UTF-8.
		 */
		public void onResponse(T response);

		/**
		 * Receives a NetworkException for request failures or an UnsupportedEncodingException when
		 * the form body could not be encoded.
		 */
		public void onError(Exception e);
	}
}
