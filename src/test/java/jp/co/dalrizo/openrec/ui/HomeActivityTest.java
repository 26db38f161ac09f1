/*
 * Robolectric tests of the SDK's home screen as a game opens it through OpenrecRecorder. Each test
 * launches GameActivity on a fresh Device with a developer key and nickname. It then drives the
 * home, terms, web window, login and player screens by clicks and link navigations. It checks what
 * reached the loopback SdkServer, what the preferences hold and which messages went to
 * UnityPlayer. Helpers find a WebView by id in the showing dialog or the top activity, wait on
 * conditions while the app's network threads run, and fetch the latest server call for a path.
 * Where a screen must close before its request ends, AsyncTasks are held in a
 * PausedExecutorService and run later.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.HomeCoreData;
import jp.co.dalrizo.openrec.ui.widget.FullscreenVideoControllerView;
import jp.co.dalrizo.openrec.ui.widget.PlayFullScreenVideoView;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.jalbevia.common.android.activity.GameActivity;
import jp.soldatra.kaminote.host.Device;
import jp.soldatra.kaminote.host.DeviceMedia;
import jp.soldatra.kaminote.host.Loopback;
import jp.soldatra.kaminote.host.NiconicoApi;
import jp.soldatra.kaminote.host.SdkServer;
import jp.soldatra.kaminote.host.WebEngine;
import unnamed.OpenrecConfig;
import unnamed.OpenrecRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * A new Device per test, closed in stop.
     */
    private final Device device = new Device();
    private OpenrecRecorder recorder;

    @Before
    public void start() {
        // Resets the PreferencesUtils singleton and the login user so that one test's stored state
        // does not carry into the next.
        ReflectionHelpers.setStaticField(PreferencesUtils.class, "instance", null);
        LoginUserInfo.clearInstance();
        // Set before the recorder is made. The mypage test expects this value in the Key header
        // and in the home data.
        OpenrecConfig.devKey = "dev-1";
        GameActivity game = device.launch(GameActivity.class, new Intent(Intent.ACTION_MAIN));
        // The third value is the loopback server's base, so the SDK's requests land in SdkServer,
        // where the tests read them back.
        recorder = new OpenrecRecorder(game, new String[] {"key", "secret", Loopback.base()});
        recorder.setNickname("Aki");
        // Drops messages sent during launch, so message indexes in a test count from its own first
        // message.
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        device.close();
    }

    /** Opens home, and waits for its my page when the terms are agreed, else for the terms. */
    private Activity home(boolean agreed) {
        // The stored agreement decides whether home goes to my page or to the terms, and so what
        // the wait below targets.
        PreferencesUtils.setAgreementOpenrec(device.app(), agreed);
        recorder.showHomePage();
        // Waits up to 5000. With the terms agreed, it waits until my page has a URL; otherwise
        // until the terms' yes button is enabled. A timeout is not checked here, and the test's
        // own asserts catch it.
        device.until(() -> agreed ? page(R.id.web_view_my_page) != null && page(R.id.web_view_my_page).getUrl() != null
                : enabled(R.id.agreement_yes), 5000);
        return device.top();
    }

    /** Lets the app run until the condition holds (its network calls run on other threads). */

    /** The page of that id on the screen on top, if it is there. */
    private WebView page(int id) {
        // A showing dialog covers the activity, so its views are searched first. A dismissed or
        // absent dialog falls back to the top activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = (dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : device.top().getWindow().getDecorView()).findViewById(id);
        // Null when the id is absent or not a WebView, so callers can poll before the page exists.
        return view instanceof WebView ? (WebView) view : null;
    }

    private static String sha1(String text) throws Exception {
        // Formats the digest as 40 hex digits, zero-padded. Sign 1 keeps the BigInteger positive,
        // so no minus sign appears.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes())));
    }

    @Test
    public void homeOpensWithTheGamesValuesAndLoadsMyPageAsTheUser() throws Exception {
        Activity home = home(true);
        // The values the recorder was given reach the home activity as a serialized extra.
        HomeCoreData data = (HomeCoreData) home.getIntent().getSerializableExtra("home_core_data");
        assertEquals("Aki", data.nickname);
        assertEquals("dev-1", data.devKey);

        SdkServer.Call mypage = last("community/ver2_7/mypage");
        String uuid = PreferencesUtils.getUuid(home);
        assertEquals(uuid, mypage.headers.get("Uuid"));
        assertEquals("dev-1", mypage.headers.get("Key"));
        assertEquals("2.11", mypage.headers.get("Sdk-ver"));
        // The token is recomputed from the request's own Random header as SHA-1 of Random,
        // "token-" and the uuid, so a wrong order or missing part fails.
        assertEquals(sha1(mypage.headers.get("Random") + "token-" + uuid), mypage.headers.get("Token"));
        assertEquals("Aki", last("mobile_api/create_recxuser_2").fields.get("nickname"));
        // Exactly these two messages, in this order, go to Unity while home opens.
        assertEquals(List.of("RecordController.beforeRecxShown()", "RecordController.recxShown()"), UnityPlayer.messages);

        // The return button closes home and adds recxHidden as the third message.
        home.findViewById(R.id.header_return_button).performClick();
        device.settle();
        assertTrue(home.isDestroyed());
        assertEquals("RecordController.recxHidden()", UnityPlayer.messages.get(2));
    }

    @Test
    public void conditionsOpenTheMovieTabOnTheFilteredList() {
        PreferencesUtils.setAgreementOpenrec(device.app(), true);
        // Conditions open home straight on the movie tab and go to customized_movies as the
        // conditions field.
        recorder.showHomeViewWithConditions("genre=rpg");
        device.until(() -> page(R.id.web_view_movie_page) != null && page(R.id.web_view_movie_page).getUrl() != null, 5000);
        HomeActivity home = (HomeActivity) device.top();

        assertTrue(home.findViewById(R.id.movie_button).isSelected());
        WebView movies = page(R.id.web_view_movie_page);
        assertEquals(View.VISIBLE, movies.getVisibility());
        assertEquals("genre=rpg", last("community/customized_movies").fields.get("conditions"));
        // The filtered list is loaded as data with a base URL, not from a URL, so its HTML text is
        // checked.
        assertTrue(shadowOf(movies).getLastLoadDataWithBaseURL().data.contains("Movies matching genre=rpg"));
    }

    @Test
    public void agreeingStoresTheAgreementAndDecliningClosesHome() {
        // With no stored agreement the terms screen opens on top of home.
        home(false);
        Activity terms = device.top();
        assertTrue(terms instanceof AgreementActivity);
        assertTrue(terms.findViewById(R.id.agreement_yes).isEnabled());
        // Declining closes the home screen and stores no agreement.
        terms.findViewById(R.id.agreement_no).performClick();
        device.settle();
        assertFalse(device.top() instanceof HomeActivity);
        assertFalse(PreferencesUtils.isAgreementOpenrec(device.app()));

        // A second opening shows the terms again. Agreeing stores that and goes on to my page.
        home(false).findViewById(R.id.agreement_yes).performClick();
        device.until(() -> page(R.id.web_view_my_page) != null && page(R.id.web_view_my_page).getUrl() != null, 5000);
        assertTrue(PreferencesUtils.isAgreementOpenrec(device.app()));
        assertTrue(device.top() instanceof HomeActivity);
        assertTrue(shadowOf(page(R.id.web_view_my_page)).getLastLoadedUrl().contains("community/ver2_7/mypage"));
    }

    @Test
    public void aNewWindowLinkOpensTheWebWindowWhosePlayerLinkPlaysTheVideo() {
        Activity home = home(true);
        WebView mine = page(R.id.web_view_my_page);
        // The url parameter is percent-encoded twice, as %253A shows, and points at movie 1001 on
        // the loopback server.
        WebEngine.navigate(home.getWindow().getDecorView(),
                "schema://openre_new_webview?url=http%253A%252F%252F127.0.0.1%253A18480%252Fcommunity%252Fmovie%252F1001");
        device.until(() -> page(R.id.tab_web_fragment_web_view) != null && page(R.id.tab_web_fragment_web_view).getUrl() != null, 5000);
        assertTrue(device.top() instanceof TabWebViewActivity);
        // The page from the SDK's own server was asked for with the developer key header.
        assertEquals("dev-1", last("community/movie/1001").headers.get("Key"));

        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The native player link hides the web view and puts a full-screen video view into the
        // container.
        WebEngine.navigate(window, "schema://openrec_native_player?url=http%253A%252F%252Fv%252Fgame.mp4&video_width=1280&video_height=720");
        View container = window.findViewById(R.id.tab_web_fragment_full_screen_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(((ViewGroup) container).getChildAt(0) instanceof PlayFullScreenVideoView);
        assertEquals(View.GONE, window.findViewById(R.id.tab_web_fragment_web_view).getVisibility());
        window.findViewById(R.id.fullscreen_video_controller_close_button).performClick();
        // Closing the player brings the web view back.
        assertEquals(View.VISIBLE, window.findViewById(R.id.tab_web_fragment_web_view).getVisibility());

        // Counts reloads so that refresh=true on close shows up as exactly one more reload of my
        // page.
        int reloads = shadowOf(mine).getReloadInvocations();
        WebEngine.navigate(window, "schema://openrec_close_webview?refresh=true");
        device.settle();
        assertTrue(device.top() instanceof HomeActivity);
        assertEquals(reloads + 1, shadowOf(mine).getReloadInvocations());
    }

    @Test
    public void anOutsidePageReloadedInTheWebWindowGetsNoneOfTheUsersHeaders() {
        Activity home = home(true);
        WebEngine.navigate(home.getWindow().getDecorView(),
                "schema://openre_new_webview?url=http%253A%252F%252Fnews.example.com%252Ftoday");
        // An outside address is not loaded at first. The window ends on the openrec_404 page
        // instead.
        device.until(() -> page(R.id.tab_web_fragment_web_view) != null
                && String.valueOf(page(R.id.tab_web_fragment_web_view).getUrl()).contains("openrec_404"), 5000);
        WebView window = page(R.id.tab_web_fragment_web_view);
        // Holds AsyncTasks until runAll, so the reload's request runs at a known point.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The reloadPage link makes the window load the outside address itself.
        WebEngine.navigate(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "file:///android_asset/reloadPage");
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle(); // the page is asked for, before the device loads it
        assertEquals("http://news.example.com/today", shadowOf(window).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(window).getLastAdditionalHttpHeaders();
        // Extra headers given with that load must be absent or leave out Token, the header signed
        // with the user's uuid.
        assertTrue(String.valueOf(headers), headers == null || !headers.containsKey("Token"));
    }

    @Test
    public void closingTheWebWindowWhileItsUserIsFetchedIsQuiet() {
        home(true);
        // Holds AsyncTasks so that the window's user fetch is still pending when the window
        // closes.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        tap("schema://openre_new_webview?url=http%253A%252F%252F127.0.0.1%253A18480%252Fcommunity%252Fevent",
                () -> device.top() instanceof TabWebViewActivity);
        ShadowDialog.getLatestDialog().findViewById(R.id.tab_web_fragment_button_close).performClick();
        device.settle();
        assertTrue(device.top() instanceof HomeActivity);
        // With the login cleared and create_recxuser_2 failing, the held task has to fetch the
        // user and fails after its screen is gone. The test passes if nothing throws.
        LoginUserInfo.clearInstance();
        SdkServer.failing.add("mobile_api/create_recxuser_2"); // and the server is down meanwhile
        try {
            tasks.runAll();
            device.settle();
        } finally {
            // Removed in finally, because the set is static and a failing endpoint would leak into
            // other tests.
            SdkServer.failing.remove("mobile_api/create_recxuser_2");
        }
    }

    @Test
    public void theLoginPageMayFinishLoadingWhileItsScreenIsAway() {
        home(true);
        Intent intent = new Intent(device.app(), AuthWebViewActivity.class)
                .putExtra("nico_callback_url", "kaminote://nico").putExtra("data", Loopback.base() + "nico/login");
        // Built outside the Device's launch and taken through pause, state save and stop, as when
        // the user leaves the screen.
        ActivityController<AuthWebViewActivity> login = Robolectric.buildActivity(AuthWebViewActivity.class, intent).setup();
        login.pause().saveInstanceState(new Bundle()).stop();
        WebView page = (WebView) ((ViewGroup) login.get().findViewById(R.id.wrapper)).getChildAt(0);
        // A page finishing after stop must not throw.
        shadowOf(page).getWebViewClient().onPageFinished(page, Loopback.base() + "nico/login");
        login.destroy();
    }

    @Test
    public void leavingTheSnsLoginWhileItsRequestRunsIsQuiet() {
        home(true);
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The SNS screen's request is held so that back can leave the screen first.
        tap("schema://openrec_connect_sns?sns=FB", () -> device.top() instanceof SnsAuthActivity);
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_sns_auth_action_bar_back_button).performClick();
        device.settle();
        assertTrue(device.top() instanceof HomeActivity);
        // Running the held request after the screen has gone must not throw.
        tasks.runAll();
        device.settle();
    }

    @Test
    public void aFailedMyPageInTheFilteredListShowsTheNotFoundPageThere() {
        PreferencesUtils.setAgreementOpenrec(device.app(), true);
        recorder.showHomeViewWithConditions("genre=rpg");
        device.until(() -> page(R.id.web_view_movie_page) != null && page(R.id.web_view_movie_page).getUrl() != null, 5000);
        Activity home = device.top();
        // With create_recxuser_2 failing, my page gets no user and shows the local not-found page
        // with the lang parameter.
        SdkServer.failing.add("mobile_api/create_recxuser_2");
        try {
            home.findViewById(R.id.mypage_button).performClick();
            device.until(() -> page(R.id.web_view_my_page).getUrl() != null, 5000);
        } finally {
            SdkServer.failing.remove("mobile_api/create_recxuser_2");
        }
        assertEquals("file:///android_asset/openrec_404.html?lang=en", page(R.id.web_view_my_page).getUrl());
    }

    @Test
    public void closingThePlayerWhilePlayingEndsItsControlsTasks() throws Exception {
        File movie = new File(device.app().getFilesDir(), "game.mp4");
        // A playable movie file in the app's files directory for the native player.
        DeviceMedia.write(movie, 10000, 44100);
        Activity home = home(true);
        WebEngine.navigate(home.getWindow().getDecorView(),
                "schema://openre_new_webview?url=http%253A%252F%252F127.0.0.1%253A18480%252Fcommunity%252Fmovie%252F1001");
        device.until(() -> page(R.id.tab_web_fragment_web_view) != null && page(R.id.tab_web_fragment_web_view).getUrl() != null, 5000);
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The path is encoded twice, matching the double-encoded url parameter the link handler
        // takes.
        WebEngine.navigate(window, "schema://openrec_native_player?url=" + Uri.encode(Uri.encode(movie.getPath())) + "&video_width=1280&video_height=720");
        FullscreenVideoControllerView controls = window.findViewById(R.id.view_play_fullscreen_video_controller);
        device.run(1500); // playing, the controls fade out and the position is polled
        assertEquals(FullscreenVideoControllerView.STATE_PAUSE, controls.getState());

        View close = window.findViewById(R.id.fullscreen_video_controller_close_button);
        close.performClick(); // brings the controls back
        device.run(500);
        // This second click closes the player.
        close.performClick();
        device.settle();
        // Reads the controls' private handler and progress task by reflection. A task still posted
        // after close would keep polling the closed player.
        Handler handler = ReflectionHelpers.getField(controls, "mHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(controls, "mUpdateProgressTask")));
    }

    @Test
    public void aServerUserClearWipesTheAccountAndClosesTheWindow() {
        Activity home = home(true);
        // The server forgets every account, so the web window's user check clears the stored uuid.
        SdkServer.clearAccounts();
        WebEngine.navigate(home.getWindow().getDecorView(),
                "schema://openre_new_webview?url=http%253A%252F%252F127.0.0.1%253A18480%252Fcommunity%252Fevent");
        device.until(() -> PreferencesUtils.getUuid(home) == null, 5000);
        assertNull(PreferencesUtils.getUuid(home));

        // Confirming the alert closes home, which sends recxHidden to Unity.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_yes).performClick();
        device.settle();
        assertTrue(home.isDestroyed());
        assertTrue(UnityPlayer.messages.contains("RecordController.recxHidden()"));
    }

    @Test
    public void offlineATabShowsTheNotFoundPage() {
        Activity home = home(true);
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the tab show the local not-found page.
        shadowOf(network).setActiveNetworkInfo(null);
        home.findViewById(R.id.movie_button).performClick();
        device.settle();
        assertEquals("file:///android_asset/openrec_404.html?lang=en", page(R.id.web_view_movie_page).getUrl());
    }

    /** Taps a link of the page on top, and lets the app run until the condition holds. */
    private void tap(String link, BooleanSupplier until) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Same lookup order as page: the showing dialog first, then the top activity.
        WebEngine.navigate((dialog != null && dialog.isShowing() ? dialog.getWindow() : device.top().getWindow()).getDecorView(), link);
        // Settles first, then polls the condition for up to 5000.
        device.settle();
        device.until(until, 5000);
    }

    private String myPageScript(Activity home) {
        // Scripts run on the page as javascript: loads, so the last loaded URL shows the last
        // script the page was told.
        return shadowOf((WebView) home.findViewById(R.id.web_view_my_page)).getLastLoadedUrl();
    }

    private boolean enabled(int id) {
        View view = device.top().findViewById(id);
        return view != null && view.isEnabled();
    }

    @Test
    public void niconicoLinksThroughItsLoginPageOnceAndStoresTheTokens() {
        NiconicoApi.allowed.remove("nico-app");
        // App key, secret and the callback that the login page's redirect_uri must match.
        recorder.setNicoKeys(new String[] {"nico-app", "nico-secret", "kaminote://nico"});
        Activity home = home(true);
        // Linking first shows an agreement screen, whose yes button leads on to
        // AuthWebViewActivity.
        tap("schema://openrec_connect_sns?sns=NC", () -> enabled(R.id.agreement_yes));
        device.top().findViewById(R.id.agreement_yes).performClick();
        device.until(() -> device.top() instanceof AuthWebViewActivity, 5000);
        // Allowing on the login page with that client and redirect stores the Nico token.
        tap(Loopback.base() + "nico/login/allow?client_id=nico-app&redirect_uri=kaminote%3A%2F%2Fnico",
                () -> PreferencesUtils.isEnableNicoToken(device.app()));
        // The stored access token is one the server issued for nico-app.
        assertEquals("nico-app", NiconicoApi.tokens.get(PreferencesUtils.getNicoAccessToken(device.app())));
        assertTrue(PreferencesUtils.isSharedNico(device.app()));
        // The page is told NC is connected, with 1.
        device.until(() -> "javascript:notify_connect_status(\"NC\",1);".equals(myPageScript(home)), 5000);

        // Release needs no wait, as it clears the token at once.
        tap("schema://openrec_sns_connection_release?sns=NC", () -> true);
        assertFalse(PreferencesUtils.isEnableNicoToken(device.app()));
        // Linking again gets a token while home stays on top, without the login screens.
        tap("schema://openrec_connect_sns?sns=NC", () -> PreferencesUtils.isEnableNicoToken(device.app()));
        assertTrue(device.top() instanceof HomeActivity);
    }

    @Test
    public void facebookAndTwitterLinkFromTheLoginCallbackAndAFalseOneCancels() {
        Activity home = home(true);
        tap("schema://openrec_connect_sns?sns=FB", () -> page(R.id.fragment_sns_auth_web_view) != null
                && page(R.id.fragment_sns_auth_web_view).getUrl() != null);
        // The allow callback with share_type=FB marks Facebook as shared, records the uuid's FB
        // login on the server and tells the page 1.
        tap(Loopback.base() + "community/sns_login/allow?share_type=FB", () -> device.top() instanceof HomeActivity);
        assertTrue(PreferencesUtils.isSharedFacebook(device.app()));
        assertTrue(SdkServer.snsLogins.contains(PreferencesUtils.getUuid(device.app()) + " FB"));
        assertEquals("javascript:notify_connect_status(\"FB\",1);", myPageScript(home));

        tap("schema://openrec_connect_sns?sns=TW", () -> page(R.id.fragment_sns_auth_web_view) != null
                && page(R.id.fragment_sns_auth_web_view).getUrl() != null);
        // A login_callback with result=false leaves Twitter unshared and tells the page 0.
        tap(Loopback.base() + "community/login_callback?sns=TW&result=false", () -> device.top() instanceof HomeActivity);
        assertFalse(PreferencesUtils.isSharedTwitter(device.app()));
        assertEquals("javascript:notify_connect_status(\"TW\",0);", myPageScript(home));
    }

    @Test
    public void youtubeStoresTheAccountOnceTheUserConsents() throws Exception {
        // The device's only Google account, which the YT link stores.
        Device.addGoogleAccount("player@example.com");
        home(true);
        tap("schema://openrec_connect_sns?sns=YT", () -> PreferencesUtils.isSharedYoutube(device.app()));
        assertEquals("player@example.com", PreferencesUtils.getYoutubeAccount(device.app()));
        // the token is there now: the user consented on the screen that getToken's first refusal opened
        GoogleAuthUtil.getToken(device.app(), "player@example.com", "oauth2:profile https://www.googleapis.com/auth/youtube");

        // Releasing YT clears the stored account.
        tap("schema://openrec_sns_connection_release?sns=YT", () -> true);
        assertNull(PreferencesUtils.getYoutubeAccount(device.app()));
    }

    @Test
    public void theIconPickedReachesTheServerAsJpegAndThePageIsTold() throws Exception {
        File picture = new File(device.app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 by 200 PNG, so a JPEG signature and a square size in the upload show
            // conversion and trimming.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The device hands back this PNG as the picked picture.
        Device.setPicture(picture.getPath());
        Activity home = home(true);
        tap("schema://user-setting", () -> device.top() instanceof ChangeProfileIconActivity);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_item_layout)).getChildAt(1).performClick();
        // The server files the uploaded icon under this uuid.
        String terminal = PreferencesUtils.getUuid(home);
        device.until(() -> "javascript:phone_update_callback();".equals(myPageScript(home)), 5000);

        byte[] icon = SdkServer.icons.get(terminal);
        // 0xff 0xd8 starts every JPEG file.
        assertEquals((byte) 0xff, icon[0]);
        assertEquals((byte) 0xd8, icon[1]);
        Bitmap square = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        int side = home.getResources().getDimensionPixelSize(R.dimen.openrec_trim_image_size);
        // The icon is trimmed to a square whose side is the openrec_trim_image_size dimension.
        assertEquals(List.of(side, side), List.of(square.getWidth(), square.getHeight()));
    }

    @Test
    public void webCookiesWithAnEmptyValueOrEqualsSignsGoToTheServerWhole() throws Exception {
        // One cookie value ends in "=" signs and another is empty. The csrf value must reach the
        // server in one piece.
        CookieManager.getInstance().setCookie(Loopback.base(), "recx_csrf_cookie=c2VjcmV0==");
        CookieManager.getInstance().setCookie(Loopback.base(), "seen=");
        // Reuses the icon upload, whose request carries the csrf token taken from the cookies.
        theIconPickedReachesTheServerAsJpegAndThePageIsTold();
        assertEquals("c2VjcmV0==", last("community/mypage/update_user_icon").fields.get("recx_csrf_token"));
    }

    @Test
    public void closingHomeGivesBackTheDevicesLocaleAfterTwoLanguagesWereChosen() {
        Locale before = Locale.getDefault();
        recorder.setLanguage(0); // Japanese, for the recording-mode dialog
        recorder.showPlayingView();
        device.settle();
        ShadowDialog.getLatestDialog().dismiss();
        recorder.setLanguage(3); // Korean, for home
        home(true).findViewById(R.id.header_return_button).performClick();
        device.settle();
        // Both the default locale and the app's configuration locale must be the device's again.
        assertEquals(before, Locale.getDefault());
        assertEquals(before, device.app().getResources().getConfiguration().locale);
    }

    private static SdkServer.Call last(String path) {
        List<SdkServer.Call> calls = SdkServer.calls(path);
        // A path never called gives get(-1), which throws and fails the test.
        return calls.get(calls.size() - 1);
    }
}
