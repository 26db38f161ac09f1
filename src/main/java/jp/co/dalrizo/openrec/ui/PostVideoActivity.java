/*
 * Hosts the screen where a recorded gameplay video is given a title and comment, optionally
 * edited, and posted, with toggles for sharing to Facebook, Twitter, YouTube, Niconico and a
 * server-side connect option. showPostVideoView mirrors the caller's data into preferences, builds
 * an EditVideoData for the game track and any face-camera or voice track, and launches the
 * activity. onCreate builds the layout and restores the toggles, and onResume asks the server for
 * the linking state, which unchecks destinations that are not linked. Buttons are disabled while a
 * flow runs and are re-enabled from that flow's callbacks, so toggles, activity results and alert
 * clicks all meet in setButtonEnable. Posting runs agreement, network, length and optional Nico
 * checks, registers the movie with the server and hands the upload to AmazonS3NetworkService.
 */
package jp.co.dalrizo.openrec.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.AuthenticationState;
import jp.co.dalrizo.openrec.entity.EditVideoData;
import jp.co.dalrizo.openrec.entity.MovieInfo;
import jp.co.dalrizo.openrec.entity.NicoAuthData;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.entity.UserInputData;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.YoutubeUploadService;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.CustomUncaughtExceptionHandler;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;
import jp.co.dalrizo.openrec.util.ServerNicoUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

/**
 * Implements AlertDialogFragment.OnButtonClickListener so that alerts shown through
 * displayAlertByString report back to onPositiveClick with the ALERT_DIALOG_TYPE value they were
 * opened with.
 */
public class PostVideoActivity extends Activity implements AlertDialogFragment.OnButtonClickListener {
    private static final String TAG = "PostVideoActivity"; 

    /**
     * Tag shared by every alert and by the help popup. Showing one removes whatever fragment
     * currently holds the tag, so a new alert replaces the previous one instead of stacking on top
     * of it.
     */
    private static final String FRAGMENT_TAG_ALERT_DIALOG = "alert_dialog";

    /**
     * Scope string that tryAuth passes to GoogleAuthUtil.getToken. It is public, so other classes
     * can reach it.
     */
    public static final String GOOGLE_AUTH_SCOPE_STRING = "oauth2:profile https://www.googleapis.com/auth/youtube";
    
    /**
     * Keys for the intent and for saved state. EXTRA_EDIT_VIDEO_DATA is also the key under which
     * the edit screen hands its result back in onActivityResultFromEditVideo.
     */
    private static final String EXTRA_POST_CORE_DATA = "post_core_data";
    private static final String EXTRA_EDIT_VIDEO_DATA = "extra_edit_video_data";
    
    /**
     * Request code for the edit screen. All codes used with startActivityForResult share one
     * switch in onActivityResult, together with AGREEMENT_ACTIVITY, NICO_AGREEMENT_ACTIVITY and
     * three AUTH_TYPE values, so they must stay distinct (now 1, 2, 3, 4, 6, 8, 9, 10 and 41).
     */
    private static final int EDIT_VIDEO_ACTIVITY = 2;

    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 6;
    private static final int REQUEST_ACCOUNT_PICKER = 8;
    private static final int REQUEST_AUTHORIZATION = 9;
    
    /**
     * Request codes handed to AlertDialogFragment. onPositiveClick switches on them to decide
     * whether confirming the alert re-enables the buttons or closes the screen.
     */
    private static final int ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED = 0;
    private static final int ALERT_DIALOG_TYPE_ATTENTION_TRIM = 1;
    private static final int ALERT_DIALOG_TYPE_ATTENTION_3G = 2;
    private static final int ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN = 3;
    private static final int ALERT_DIALOG_TYPE_NICO_GENERAL = 4;
    private static final int ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO = 5;
    private static final int ALERT_DIALOG_TYPE_CLEARED_ACCOUNT = 6;
    
    private static final int AGREEMENT_ACTIVITY = 1;
    private static final int NICO_AGREEMENT_ACTIVITY = 41;
    
    /**
     * Identify each share destination for saveShareButtonState and getShareButtonState. The
     * Facebook, Twitter and Niconico values also serve as activity request codes for their sign-in
     * screens.
     */
    private static final int AUTH_TYPE_FACEBOOK = 3;
    private static final int AUTH_TYPE_TWITTER = 4;
    private static final int AUTH_TYPE_YOUTUBE = 5;
    private static final int AUTH_TYPE_NICONICO = 10;
    private static final int AUTH_TYPE_OPENRECTV = 11;
    
    /**
     * Compared against the stored composite mode in createEditVideoData. COMPOSITE_1_STREAM picks
     * a synthesis play mode by rec mode. Any other value looks for separate face-camera or voice
     * files. COMPOSITE_2_STREAM is passed to getCompositeMode alongside the context.
     */
    private static final int COMPOSITE_1_STREAM = 2;
    private static final int COMPOSITE_2_STREAM = 1;
   
    /**
     * Marker for int parameters that take an AUTH_TYPE constant. With SOURCE retention it is
     * dropped when compiling and checks nothing by itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface AUTH_TYPE{
        //中身は空で構わない
    }

    /**
     * Latest linking state from the server, replaced as a whole by setAuthStatus. It is null until
     * the first response arrives, which is why onCreate and onResume disable the buttons whose
     * listeners read it.
     */
    private AuthenticationState mAuthenticationState;
    /**
     * Set by most onActivityResult branches. onActivityResult runs before onResume, so the next
     * onResume sees the flag, skips one server refresh and clears it, and the result just applied
     * is not overwritten by a refetch.
     */
    private boolean mAuthenticationStateNotRefresh = false;
    
    private EditText mTitle;
    private EditText mComment;
    private CompoundButton mFacebookButton;
    private CompoundButton mTwitterButton;
    private CompoundButton mYoutubeButton;
    private CompoundButton mNiconicoButton;
    private CompoundButton mOpenrecConnectButton;
    
    /**
     * Length in milliseconds of the trimmed range returned by the edit screen. videoLengthCheck
     * falls back on it while a trim is still running or when the file duration cannot be read; it
     * stays 0 until an edit returns a positive range.
     */
    private int mTrimmedDuration = 0;

    /**
     * True while a premium Nico post waits for a running trim. mTrimListener clears it and resumes
     * the post when the trim ends.
     */
    private boolean mIsQueuing = false;
    
    /**
     * Whether the server reports the connect option as available. setAuthStatus sets it, and it is
     * passed to the post dialog.
     */
    private boolean mOpenRecConnectStatus = false;
    private LoadingFragment mLoadingFragment;

    /**
     * Describes the game video, the sub stream and the edit range. It comes from the intent or
     * from saved state, and onActivityResultFromEditVideo updates it through set() rather than
     * replacing it.
     */
    private EditVideoData mEditVideoData = null;
    
    /**
     * Icon for the edit button when no edit is pending. applyPalette swaps in an override resource
     * when one exists.
     */
    private int mEditVideoMicIconId = R.drawable.openrec_edit_video_mic_go;
    private PostCoreData mPostCoreData = null;
    /**
     * Google account credential. Its selected account name is kept in step with mChosenAccountName
     * and with the YouTube account stored in preferences.
     */
    private GoogleAccountCredential mCredential;
    private String mChosenAccountName;
    
    /**
     * ニコニコアクセストークン
     */
    private NicoAuthData mNicoAuthData = null;

    /**
     * Entry point for the host. It saves rotation info on the calling activity, unpacks argument
     * into PostCoreData and copies several of its fields into preferences. It builds the
     * EditVideoData before starting the activity. The default uncaught exception handler it
     * installs covers every thread in the process that has no handler of its own, not just this
     * screen.
     */
    public static void showPostVideoView(Activity activity, Bundle argument) {
        ActivityRotationUtil.saveRotationInfo(activity);
        //アクティビティを起動
        Context context = activity.getApplicationContext();
        // The composite mode and rec mode stored in preferences decide which sub stream, if any,
        // goes with the game video.
        int composite_mode = PreferencesUtils.getCompositeMode(context, COMPOSITE_2_STREAM);
        int rec_mode = PreferencesUtils.getRecMode(context);

        PostCoreData postCoreData = new PostCoreData(argument);

        PreferencesUtils.setAppKey(context, postCoreData.devKey);
        PreferencesUtils.setNickname(context, postCoreData.nickname);
        PreferencesUtils.setLevel(context, postCoreData.level);
        PreferencesUtils.setPlayerId(context, postCoreData.playerId);

        Intent intent = new Intent(context, PostVideoActivity.class);
        intent.putExtra(EXTRA_POST_CORE_DATA, postCoreData);
        // Built here, before the activity exists, so that onCreate finds it in the intent. Edits
        // saved by an earlier close are applied inside createEditVideoData.
        EditVideoData editVideoData = createEditVideoData(context, composite_mode, rec_mode);
        intent.putExtra(EXTRA_EDIT_VIDEO_DATA, editVideoData);

        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());
        activity.startActivity(intent);
    }

    /**
     * Chooses the sub-video mode and upload path. With COMPOSITE_1_STREAM only the mode varies:
     * rec mode 1 gives face, 2 gives voice and anything else plain synthesis, and no separate path
     * is kept. Otherwise a face-camera file wins over a voice file. If neither applies, the mode
     * stays SUB_VIDEO_NONE with a null path.
     */
    private static EditVideoData createEditVideoData(Context context, int composite_mode, int rec_mode) {
        int play_stream_mode = EditVideoData.SUB_VIDEO_NONE;
        String upload_stream_path = null;
        if(composite_mode == COMPOSITE_1_STREAM) {
            switch (rec_mode) {
            case 1:
                play_stream_mode = EditVideoData.SUB_VIDEO_SYNTHESIS_FACE;
                break;
            case 2:
                play_stream_mode = EditVideoData.SUB_VIDEO_SYNTHESIS_VOICE;
                break;
            default:
                play_stream_mode = EditVideoData.SUB_VIDEO_SYNTHESIS;
                break;
            }
        } else {
            String facecam_path = PreferencesUtils.getPlayingFacecamMoviePath(context);
            String mic_path = PreferencesUtils.getPlayingVoicePath(context);
            // A path counts only when it is non-empty and the file exists on disk, so a stale
            // preference pointing at a deleted file falls through to the next choice.
            if (!TextUtils.isEmpty(facecam_path) && new File(facecam_path).exists()) {
                play_stream_mode = EditVideoData.SUB_VIDEO_PLAYING_FACE;
                upload_stream_path = facecam_path;
            } else if (!TextUtils.isEmpty(mic_path) && new File(mic_path).exists()) {
                play_stream_mode = EditVideoData.SUB_VIDEO_PLAYING_VOICE;
                upload_stream_path = mic_path;
            }
        }
        String game_path = PreferencesUtils.getVideoPath(context);
        EditVideoData editVideoData = new EditVideoData(context, game_path, play_stream_mode, upload_stream_path);
        // When no saved edits were restored into editVideoData, earlier output files for the game,
        // face-camera and voice tracks are deleted, so output from a past edit does not outlive
        // the edit state it belonged to.
        if (!PreferencesUtils.loadEditVideoData(context, editVideoData)) {
            FileUtils.removeFiles(UploadFileUtils.getGameOutputFilePath(context));
            FileUtils.removeFiles(UploadFileUtils.getFacecamOutputFilePath(context));
            FileUtils.removeFiles(UploadFileUtils.getVoiceOutputFilePath(context));
        }
        return editVideoData;
    }

    /**
     * The back key is consumed on both down and up, but close runs only on the down event. One
     * press therefore closes the screen once, and the system never does its own back handling
     * here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 戻るキーは画面を閉じる処理に置き換える
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                close();
            }
            return true;
        } else {
            //それ以外の場合
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Runs on the UI thread so that callbacks from other threads can call it. A fragment tagged
     * "dialog" exists only after showPostVideoDialog, that is after the movie was registered and
     * the upload handed off. In that case the saved edits are cleared. Otherwise the current edits
     * are saved, and the next showPostVideoView restores them.
     */
    public void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.Fragment prevFragment = getFragmentManager().findFragmentByTag("dialog");
                if (prevFragment instanceof PostVideoDialogFragment) {
                    //動画アップロード完了後
                    PreferencesUtils.clearEditVideoData(getApplicationContext());
                } else {
                    //動画アップロード完了前
                    PreferencesUtils.saveEditVideoData(getApplicationContext(), mEditVideoData);
                }
                // Undoes this screen's locale setup and pairs CoreUtils.uiHidden with the uiShown
                // call at the end of onCreate before finishing.
                LocaleUtils.backLocale(getApplicationContext());
                CoreUtils.uiHidden();
                finish();
                overridePendingTransition(R.anim.openrec_activity_close_enter, R.anim.openrec_activity_close_exit);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale(this);
    }

    /**
     * The layout is one of four variants, chosen by orientation and by whether the display counts
     * as minimal. Edit data comes from saved state after a recreation, otherwise from the intent.
     * The restored copy is written back into the intent so that later getIntent reads match.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRotationUtil.setRotation(this);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        boolean isMiniMum = ActivityRotationUtil.isMinimumDisplay(metrics);

        // 画面向きで使い分け
        if (ActivityRotationUtil.isLandscape(this)) {
            if (isMiniMum) {
                setContentView(R.layout.openrec_activity_post_video_mini_land);
            } else {
                setContentView(R.layout.openrec_activity_post_video_land);
            }
        } else {
            if (isMiniMum) {
                setContentView(R.layout.openrec_activity_post_video_mini);
            } else {
                setContentView(R.layout.openrec_activity_post_video);
            }
        }

        // Created once and reused: showLoading and hideLoading add and remove this same instance.
        mLoadingFragment = new LoadingFragment();
        ServerOpenrecUtils.prepare(this);
        Context context = getApplicationContext();
        Intent intent = getIntent();

        mPostCoreData = (PostCoreData)intent.getSerializableExtra(EXTRA_POST_CORE_DATA);
        // mPostCoreData must be present, since it is dereferenced here and by most later flows.
        // The shown path that fills it is showPostVideoView.
        PreferencesUtils.refreshToken(context, mPostCoreData.privateMode);

        if(savedInstanceState != null) {
            mEditVideoData = (EditVideoData)savedInstanceState.getSerializable(EXTRA_EDIT_VIDEO_DATA);
            intent.putExtra(EXTRA_EDIT_VIDEO_DATA, mEditVideoData);
        } else {
            mEditVideoData = (EditVideoData)intent.getSerializableExtra(EXTRA_EDIT_VIDEO_DATA);
        }

        ImageView thumbnailImage = (ImageView)findViewById(R.id.post_video_thumbnail);
        String playThumbImageFilePath = PreferencesUtils.getVideoPath(context);
        // Returns false when the game video file is missing. In that case setup stops below and
        // the fields and buttons stay null, which is why setAuthStatus checks each button for
        // null.
        final boolean isEnableLoadPlayVideo = initializeThumbnailArea(thumbnailImage, playThumbImageFilePath);

        // The palette is applied before the edit icon is set below, so a mic override stored in
        // mEditVideoMicIconId is the icon that gets used.
        applyPalette();

        // With no loadable video, the alert is posted to the UI thread from a short-lived thread,
        // and setup ends here. Its DISABLE_LOAD_VIDEO code makes onPositiveClick close the screen.
        if (!isEnableLoadPlayVideo) {
            new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            displayAlertById(R.string.openrec_post_video_attention_disable_load_video,
                                    ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO);
                        }
                    });
                }
            }.start();

            return;
        }

        ImageView edit_image = (ImageView)findViewById(R.id.post_video_edit_image);
        // A camera icon marks an already edited video; otherwise the mic icon, default or
        // overridden, is shown.
        if(mEditVideoData.isEdited()) {
            edit_image.setImageResource(R.drawable.openrec_video_upload_camera);
        } else {
            edit_image.setImageResource(mEditVideoMicIconId);
        }

        //タイトル入力
        TextView titleCount = (TextView)findViewById(R.id.post_video_title_count);
        mTitle = (EditText)findViewById(R.id.post_video_title);
        // 255 is a limit in code points. InputLengthFilter enforces it and InputTextWatcher shows
        // what remains.
        initializeEditText(mTitle, titleCount, 255);

        //投稿タイトルにデフォルトセット
        mTitle.setText(mPostCoreData.title);

        // コメントフィールド
        TextView commentCount = (TextView)findViewById(R.id.post_video_comment_count);
        mComment = (EditText)findViewById(R.id.post_video_comment);
        initializeEditText(mComment, commentCount, 255);

        // SNSヘルプボタン
        View snsHelpButton = findViewById(R.id.sns_help_button);
        snsHelpButton.setOnClickListener(mOnClickListener);

        // facebook_button
        mFacebookButton = (CompoundButton)findViewById(R.id.post_video_facebook_button);
        // Checked states are restored before the listeners are attached, so restoring them does
        // not start any sign-in flow.
        mFacebookButton.setChecked(getShareButtonState(AUTH_TYPE_FACEBOOK));
        mFacebookButton.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // twitter_button
        mTwitterButton = (CompoundButton)findViewById(R.id.post_video_twitter_button);
        mTwitterButton.setChecked(getShareButtonState(AUTH_TYPE_TWITTER));
        mTwitterButton.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // youtube_button
        mYoutubeButton = (CompoundButton)findViewById(R.id.post_video_youtube_button);
        // YouTube stays checked only when the saved preference is on and Google Play services
        // report no user-recoverable problem. Passing false means no error dialog appears at
        // startup.
        if (getShareButtonState(AUTH_TYPE_YOUTUBE) && checkGooglePlayServicesAvailable(false)) {
            mYoutubeButton.setChecked(true);
        } else {
            mYoutubeButton.setChecked(false);
        }
        mYoutubeButton.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // niconico_button
        mNiconicoButton = (CompoundButton)findViewById(R.id.post_video_niconico_button);
        // Without a Nico client id the toggle is hidden, but its checked state is still restored
        // below.
        if (TextUtils.isEmpty(mPostCoreData.nicoClientId)) {
            // ニコニコのclientIdが無ければ非表示
            mNiconicoButton.setVisibility(View.GONE);
        } else {
            mNiconicoButton.setVisibility(View.VISIBLE);
        }
        // Nico starts checked only when both the saved share flag and the stored Nico agreement
        // are set.
        if (getShareButtonState(AUTH_TYPE_NICONICO) && PreferencesUtils.isAgreementNico(context)) {
            mNiconicoButton.setChecked(true);
        } else {
            mNiconicoButton.setChecked(false);
        }
        mNiconicoButton.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // openrec_connect_button APIのレスポンス次第で表示する
        mOpenrecConnectButton = (CompoundButton)findViewById(R.id.openrec_status_button);
        // Initial visibility follows the last value that setAuthStatus saved; the server response
        // requested in onResume can change it.
        if (PreferencesUtils.isEnabledOpenrecTv(context)) {
            mOpenrecConnectButton.setVisibility(View.VISIBLE);
        } else {
            mOpenrecConnectButton.setVisibility(View.GONE);
        }
        mOpenrecConnectButton.setChecked(getShareButtonState(AUTH_TYPE_OPENRECTV));
        mOpenrecConnectButton.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // 戻る
        View close = findViewById(R.id.post_video_close_wrapper);
        close.setOnClickListener(mOnClickListener);

        // ボタン無効化
        setButtonEnable(false);

        //動画アップロード
        View postVideo = findViewById(R.id.post_video_upload);
        postVideo.setOnClickListener(mOnClickListener);

        // YouTude認証情報処理用（AccountManager）
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(YoutubeUploadService.SCOPES));
        // The credential backs off exponentially between retries. The account comes from
        // preferences below, and a null name later sends haveGooglePlayServices to the account
        // picker.
        mCredential.setBackOff(new ExponentialBackOff());

        // 前回アカウントをセットしておく
        mChosenAccountName = PreferencesUtils.getYoutubeAccount(context);
        mCredential.setSelectedAccountName(mChosenAccountName);

        // On the showPostVideoView path, createEditVideoData has already loaded the saved edits
        // into mEditVideoData, so the stored copy is dropped here. close writes it again if the
        // screen closes before posting.
        PreferencesUtils.clearEditVideoData(context);
        CoreUtils.uiShown();
    }

    /**
     * サムネイル領域を整える
     *
     * @param thumbnailImage
     * @param playThumbImageFilePath
     */
    private boolean initializeThumbnailArea(ImageView thumbnailImage, String playThumbImageFilePath) {
        // デバイスディスプレイ情報を取得
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        boolean isMiniMumDisplay = ActivityRotationUtil.isMinimumDisplay(metrics);
        // The device counts as a tablet when both sides exceed 360 dp. At density 2.0 that means
        // both exceed 720 px, so 1200x1920 qualifies and 720x1280 does not.
        boolean isTablet = (metrics.widthPixels > (360 * metrics.density) && metrics.heightPixels > (360 * metrics.density)) ? true
                : false;

        //タブレットとミニマムのみ実行
        if (isTablet || isMiniMumDisplay) {
            View thunmbnailArea = findViewById(R.id.post_video_title_area);
            int lengthOfSide;
            // In landscape the thumbnail area width is 2/7 of the longer side: 1920x1080 gives
            // 3840 / 7 = 548 px after integer division. In portrait it is 2/5 of the shorter side,
            // 1080x1920 giving 432 px, and only the image is resized, not the area.
            if (ActivityRotationUtil.isLandscape(getApplicationContext())) {
                // 長辺の2/7をサムネイル領域の幅とする
                if (metrics.widthPixels > metrics.heightPixels) {
                    lengthOfSide = metrics.widthPixels * 2 / 7;
                } else {
                    lengthOfSide = metrics.heightPixels * 2 / 7;
                }
                thunmbnailArea.getLayoutParams().width = lengthOfSide;
            } else {
                // 短辺の2/5を基準にする
                if (metrics.widthPixels < metrics.heightPixels) {
                    lengthOfSide = metrics.widthPixels * 2 / 5;
                } else {
                    lengthOfSide = metrics.heightPixels * 2 / 5;
                }
            }
            ViewGroup.LayoutParams layoutParam = thumbnailImage.getLayoutParams();
            // Height scales by the same factor as width, which keeps the layout's aspect ratio: a
            // 200x150 layout resized to width 432 becomes 150 * 432 / 200 = 324 high. This needs
            // the layout to give the image a fixed positive width and height.
            layoutParam.height = layoutParam.height * lengthOfSide / layoutParam.width;
            layoutParam.width = lengthOfSide;
        }
        // playThumbImageFilePathのファイルが存在するか
        boolean isEnableLoadPlayVideo = true;
        // An empty path or a missing file marks the video as unloadable. The click listener is
        // attached only when the file exists, so the thumbnail then also stays inert.
        if (TextUtils.isEmpty(playThumbImageFilePath) || !new File(playThumbImageFilePath).exists()) {
            isEnableLoadPlayVideo = false;
        } else {
            Bitmap decodeBitmap = RequestUtils.getThumbnailBitmap(this, playThumbImageFilePath);
            if (decodeBitmap != null) {
                Bitmap croppedBitmap = cropCenter(decodeBitmap);
                thumbnailImage.setImageBitmap(croppedBitmap);
                // 不要なbitmapは削除
                decodeBitmap.recycle();
            }
            thumbnailImage.setOnClickListener(mOnClickListener);
        }
        return isEnableLoadPlayVideo;
    }

    /**
     * 画像を横縦比1:1の正方形に収まるようにBitmapをクロップします.
     * @param srcBmp
     * @return 正方形にクロップされたBitmap.
     */
    private static Bitmap cropCenter(Bitmap srcBmp) {
        int dstBmpWidth  = srcBmp.getWidth();
        int dstBmpHeight = srcBmp.getHeight();

        int size = dstBmpWidth;
        int offSetX = 0;
        int offSetY = 0;

        if (dstBmpWidth >= dstBmpHeight) {
            size = dstBmpHeight;
            offSetX = dstBmpWidth / 2 - dstBmpHeight / 2;
        } else {
            offSetY = dstBmpHeight / 2 - dstBmpWidth / 2;
        }

        return Bitmap.createBitmap(srcBmp, offSetX, offSetY, size, size);
    }

    /**
     * 有効・無効切替
     *
     * @param isEnabled
     */
    public void setButtonEnable(boolean isEnabled) {
        // Enables or disables the tappable controls as one group. mOnClickListener drops clicks on
        // disabled views, so this group is what blocks repeated taps while a flow runs. Each id
        // must exist in every layout variant, because the lookups are used without a null check.
        findViewById(R.id.sns_help_button).setEnabled(isEnabled);
        findViewById(R.id.post_video_thumbnail).setEnabled(isEnabled);
        findViewById(R.id.post_video_close_wrapper).setEnabled(isEnabled);
        findViewById(R.id.post_video_upload).setEnabled(isEnabled);
        findViewById(R.id.post_video_facebook_button).setEnabled(isEnabled);
        findViewById(R.id.post_video_twitter_button).setEnabled(isEnabled);
        findViewById(R.id.post_video_youtube_button).setEnabled(isEnabled);
        findViewById(R.id.post_video_niconico_button).setEnabled(isEnabled);
        findViewById(R.id.openrec_status_button).setEnabled(isEnabled);
    }

    /**
     * 映像編集
     */
    private void onPostVideoThumbnail() {
        // The edit screen reports back through onActivityResult with EDIT_VIDEO_ACTIVITY.
        OpenrecActivity.startOpenrecActivity(this, mEditVideoData, EDIT_VIDEO_ACTIVITY);
    }

    /**
     * ヘルプボタン
     */
    private void onSnsHelpButton() {
        // The help popup uses the alert tag. It therefore replaces any open alert, and the next
        // alert replaces it in turn.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ALERT_DIALOG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment newFragment = PopUpWebViewFragment.newInstance();
                newFragment.show(ft, FRAGMENT_TAG_ALERT_DIALOG);
            }
        });
    }

    /**
     * 動画アップロード
     */
    private void onPostVideoUpload() {
        LogUtils.LOGD(TAG, "mPostVideo OnClick");
        Context applicationContext = getApplicationContext();

        //openrecの機能を使うための同意を取っているかチェック
        if (PreferencesUtils.isAgreementOpenrec(applicationContext)) {
            //openrecの機能を使うための同意を取得済みの場合
            if (Connectivity.networkCheck(applicationContext)) {
                //ネットワークチェック OK
                if (Connectivity.isConnectedFast(applicationContext)) {
                    // Only a connection judged fast goes straight to postVideo. A slower one shows
                    // the 3G alert, whose positive button just re-enables the buttons, so the user
                    // must tap upload again.
                    postVideo();
                    //3G判定 OK
                } else {
                    //3Gメッセージを表示
                    displayAlertById(R.string.openrec_post_video_attention_network_is_3g, ALERT_DIALOG_TYPE_ATTENTION_3G);
                }
                //ネットワークチェックNG
            } else {
                //ネットワーク未接続アラートを表示
                displayAlertById(R.string.openrec_post_video_attention_network_unconnected, ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED);
            }
            //openrecの同意を取得していない場合
        } else {
            //同意確認画面へ
            Intent intent = AgreementActivity.createIntent(PostVideoActivity.this, false);
            // When the agreement screen returns RESULT_OK, onActivityResult calls postVideo
            // directly, without repeating the network checks above.
            startActivityForResult(intent, AGREEMENT_ACTIVITY);
            overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
        }
    }

    /**
     * Appends the length filter to the filters the view already has, such as one from the layout,
     * instead of replacing them. The same filter instance goes to the watcher, so the counter uses
     * the same maximum.
     */
    private void initializeEditText(EditText editText, TextView countTextView, final int maxLength) {
        //入力文字数設定
        InputFilter[] defaultFilter = editText.getFilters();
        final InputLengthFilter inputLengthFilter = new InputLengthFilter(maxLength);
        InputFilter[] Filter;
        if (defaultFilter == null) {
            Filter = new InputFilter[] { inputLengthFilter };
        } else {
            int numOrg = defaultFilter.length;
            Filter = new InputFilter[numOrg + 1];
            int i = 0;
            for (i = 0; i < numOrg; i++) {
                Filter[i] = defaultFilter[i];
            }
            Filter[i] = inputLengthFilter;
        }
        editText.setFilters(Filter);

        //入力監視設定
        InputTextWatcher titleTextWatcher = new InputTextWatcher(inputLengthFilter, countTextView);
        // Enter keys are swallowed and editor actions close the keyboard. The watcher still strips
        // any newline that gets in another way, such as inside pasted text.
        editText.addTextChangedListener(titleTextWatcher);

        //改行を無効にする
        editText.setOnKeyListener(mEditorOnKeyListener);

        //改行をDONEにする
        editText.setOnEditorActionListener(mOnEditorActionListener);
    }

    /**
     * Used when the server reports a cleared account. Its alert type makes the positive button
     * close the screen.
     */
    public void showClearedAccountAlertDialog(String msg){
        displayAlertByString(msg, ALERT_DIALOG_TYPE_CLEARED_ACCOUNT);
    }

    /**
     * Applies optional look overrides that FileUtils finds by name. Each lookup is independent,
     * and a null drawable or a zero resource id leaves the layout default in place.
     */
    private void applyPalette() {

        LogUtils.LOGD(TAG, "applyPalette");

        boolean hasDraweable = false;

        // Backgroundの設定
        Drawable background;
        if (ActivityRotationUtil.isLandscape(this)) {
            background = FileUtils.getDrawable(this, "my_openrec_video_upload_background_la");
            if (background != null) {
                findViewById(R.id.post_video_root).setBackground(background);
                hasDraweable = true;
            }
        } else {
            background = FileUtils.getDrawable(this, "my_openrec_video_upload_background_po");
            if (background != null) {
                findViewById(R.id.post_video_root).setBackground(background);
                hasDraweable = true;
            }
        }

        // Only when a custom background was found are both dividers painted black and set to 4 dp,
        // which is 8 px at density 2.0.
        if (hasDraweable) {
            // 設定された背景画像の上下をdividerでくぎる
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float dividerHeightDpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

            View divider = findViewById(R.id.divider_above);
            divider.setBackgroundColor(getResources().getColor(R.color.openrec_black));
            divider.getLayoutParams().height = (int)dividerHeightDpInPx;

            divider = findViewById(R.id.divider_below);
            divider.setBackgroundColor(getResources().getColor(R.color.openrec_black));
            divider.getLayoutParams().height = (int)dividerHeightDpInPx;
        }

        // 閉じるボタン
        Drawable cancelBtn = FileUtils.getDrawable(this, "my_openrec_video_upload_cancel");
        if (cancelBtn != null) {
            ImageView cancelBtnImage = (ImageView)findViewById(R.id.post_video_close);
            cancelBtnImage.setImageDrawable(cancelBtn);

            ViewGroup.LayoutParams layoutParams = cancelBtnImage.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // A custom close image is forced to a 51 dp square. In portrait its wrapper also gets
            // 10 dp of padding on the left and 22 dp on the right.
            float imageSizeDpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, metrics);
            layoutParams.height = (int)imageSizeDpInPx;
            layoutParams.width = (int)imageSizeDpInPx;

            if (!ActivityRotationUtil.isLandscape(this)) {
                // 縦画面の場合は、ボタン周辺の余白を絵に合わせてあげる
                float paddingLeftDpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                float paddingRightDpInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, metrics);
                LinearLayout paddingArea = (LinearLayout)findViewById(R.id.post_video_close_wrapper);
                paddingArea.setPadding((int)paddingLeftDpInPx, 0, (int)paddingRightDpInPx, 0);
            }
        }

        // マイクボタン
        int micoResId = FileUtils.getResourceId(this, "my_openrec_video_upload_mic", "drawable");
        // The override id is kept, so later icon resets in onCreate and
        // onActivityResultFromEditVideo use it instead of the default.
        if (micoResId != 0) {
            mEditVideoMicIconId = micoResId;
            ImageView micBtn = (ImageView)findViewById(R.id.post_video_edit_image);
            micBtn.setImageDrawable(getResources().getDrawable(micoResId));
        }

        // アップロードボタン
        Drawable uploadBtn = FileUtils.getDrawable(this, "my_openrec_video_upload_upload");
        if (uploadBtn != null) {
            ImageView uploadBtnImage = (ImageView)findViewById(R.id.post_video_upload);
            uploadBtnImage.setImageDrawable(uploadBtn);
        }

        // シェアボタン
        setOnOffBackground(R.id.post_video_facebook_button, "my_openrec_video_upload_facebook_on",
                "my_openrec_video_upload_facebook_off");
        setOnOffBackground(R.id.post_video_twitter_button, "my_openrec_video_upload_twitter_on",
                "my_openrec_video_upload_twitter_off");
        setOnOffBackground(R.id.post_video_youtube_button, "my_openrec_video_upload_youtube_on",
                "my_openrec_video_upload_youtube_off");
        setOnOffBackground(R.id.post_video_niconico_button, "my_openrec_video_upload_niconico_on",
                "my_openrec_video_upload_niconico_off");
        setOnOffBackground(R.id.openrec_status_button, "my_openrec_video_upload_tv_on",
                "my_openrec_video_upload_tv_off");

        // 背景色
        int colorResId = FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color");
        // The background color tints the header (portrait only), the content area, and fresh
        // rounded backgrounds for the title and comment fields.
        if (colorResId != 0) {
            int backgroundColor = getResources().getColor(colorResId);
            if (!ActivityRotationUtil.isLandscape(this)) {
                // 横画面の場合は色を付けない
                findViewById(R.id.header_bg).setBackgroundColor(backgroundColor);
            }
            findViewById(R.id.post_video_bg).setBackgroundColor(backgroundColor);

            // The cast requires openrec_cornered_backgroud to be a shape drawable; any other
            // drawable type would throw here.
            GradientDrawable titleBackgroud = (GradientDrawable)getResources().getDrawable(
                    R.drawable.openrec_cornered_backgroud);
            if (titleBackgroud != null) {
                titleBackgroud.setColor(backgroundColor);
                findViewById(R.id.post_video_title).setBackground(titleBackgroud);
            }
            GradientDrawable commentBackgroud = (GradientDrawable)getResources().getDrawable(
                    R.drawable.openrec_cornered_backgroud);
            if (commentBackgroud != null) {
                commentBackgroud.setColor(backgroundColor);
                findViewById(R.id.post_video_comment).setBackground(commentBackgroud);
            }
        }

        // The text color reaches the same views in both orientations, except post_video_text,
        // which is skipped in landscape.
        colorResId = FileUtils.getResourceId(this, "myOpenrecTextColor", "color");
        if (colorResId != 0) {
            int textColor = getResources().getColor(colorResId);

            if (!ActivityRotationUtil.isLandscape(this)) {
                setPaletteTextColor(R.id.post_video_text, textColor);
            }
            setPaletteTextColor(R.id.post_video_button_text, textColor);
            setPaletteTextColor(R.id.post_video_cancel_button_text, textColor);
            setPaletteTextColor(R.id.post_video_edit_video_tx, textColor);
            setPaletteTextColor(R.id.post_video_title, textColor);
            setPaletteTextColor(R.id.post_video_title_count, textColor);
            setPaletteTextColor(R.id.post_video_comment_tx, textColor);
            setPaletteTextColor(R.id.post_video_comment, textColor);
            setPaletteTextColor(R.id.post_video_comment_count, textColor);
            setPaletteTextColor(R.id.post_video_share_tx, textColor);
        }
    }

    /**
     * The null check lets the list in applyPalette name views that only some layout variants
     * contain.
     */
    private void setPaletteTextColor(int viewResId, int color) {
        TextView textView = (TextView)findViewById(viewResId);
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * 指定した画像名から、on/offのbuttonの背景をセットする.
     *
     * @param viewResId
     * @param onImageName
     * @param offImageName
     */
    private void setOnOffBackground(int viewResId, String onImageName, String offImageName) {
        // Both images must be found, or the view keeps its default. The checked state maps to the
        // on image and the negated attribute, meaning unchecked, maps to the off image, so the
        // toggle swaps art as it changes.
        Drawable onDrawable = FileUtils.getDrawable(this, onImageName);
        Drawable offDrawable = FileUtils.getDrawable(this, offImageName);
        if (onDrawable != null && offDrawable != null) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_checked }, onDrawable);
            drawable.addState(new int[] { -android.R.attr.state_checked }, offDrawable);

            findViewById(viewResId).setBackground(drawable);
        }
    }

    @Override
    protected void onResume() {
        LogUtils.LOGD(TAG, "onResume");
        super.onResume();

        // The trim listener is registered only while the screen is resumed and is removed in
        // onPause, so an endTrim fired while paused is not seen here.
        AmazonS3NetworkService.addTrimListener(mTrimListener);
        // 他画面から結果が返った直後は、接続状態をリフレッシュしない
        if (mAuthenticationStateNotRefresh) {
            mAuthenticationStateNotRefresh = false;
        } else {
            //RequestUtils を使った 接続情報の取得
            setButtonEnable(false);
            RequestUtils.getAuthenticationState(getApplicationContext(), mPostCoreData, mAuthStateListener, null);
        }
    }

    @Override
    protected void onPause() {
        LogUtils.LOGD(TAG, "onPause");
        super.onPause();
        AmazonS3NetworkService.removeTrimListener(mTrimListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Edit data goes into saved state so that onCreate can restore it after a recreation.
        outState.putSerializable(EXTRA_EDIT_VIDEO_DATA, mEditVideoData);
    }

    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * The limit is 30 * 60 = 1800 seconds, so a 1801 s video is stopped with an alert. With the
     * Nico toggle on, the post first goes through nicoUploadAuth and continues from
     * mNicoUploadAuthListener. Otherwise it posts now.
     */
    private void postVideo() {
        LogUtils.LOGD(TAG, "postVideo");
        // 制限時間チェック
        int duration = videoLengthCheck();
        if(duration > (30 * 60)) {
            //30 minute
            //投稿制限時間超アラート表示
            displayAlertById(R.string.openrec_post_video_attention_video_length_over_30min,
                        ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN);
        } else {
            //ニコ動の認証が有効かチェック
            if (mNiconicoButton.isChecked()) {
                LogUtils.LOGD(TAG, "call niconicoUploadAuth");
                ServerNicoUtils.nicoUploadAuth(getApplicationContext(), mNicoUploadAuthListener);
            } else {
                // アップロード処理を起動いたします
                postVideoInternal(duration);
            }
        }
    }

    /**
     * Returns whole seconds. With no trim running, the upload game file's duration in milliseconds
     * is divided down, so 95500 ms gives 95. If that read throws, or a trim is active,
     * mTrimmedDuration / 1000 is used instead, which is 0 if no edit has set it.
     */
    private int videoLengthCheck() {
        int durationSecond;
        // トリム処理中かチェック
        if (!AmazonS3NetworkService.isTrimActive()) {
            //時間取得
            try {
                durationSecond = RequestUtils.getVideoDuration(getApplicationContext(), mEditVideoData.getUploadGameVideoPath()) / 1000;
                LogUtils.LOGD(TAG, "durationSecA:" + durationSecond);
            } catch (Exception e) {
                durationSecond = mTrimmedDuration / 1000;
                LogUtils.LOGD(TAG, "durationSecC:" + durationSecond);
            }
        } else {
            durationSecond = mTrimmedDuration / 1000;
            LogUtils.LOGD(TAG, "durationSecB:" + durationSecond);
        }
        return durationSecond;
    }

    private void postVideoInternal(int duration) {
        // The trim listener is removed here, once the post is under way. UserInputData is built
        // from the live views, the chosen account and the Nico data, and the loading overlay stays
        // until mAddMovieInfoListener hides it.
        AmazonS3NetworkService.removeTrimListener(mTrimListener);
        UserInputData inputData = new UserInputData(
                mTitle,
                mComment,
                mFacebookButton,
                mTwitterButton,
                mYoutubeButton,
                mNiconicoButton,
                mOpenrecConnectButton,
                mChosenAccountName,
                mNicoAuthData);

        // ローディングアニメーション表示
        showLoading();

        ServerOpenrecUtils.addMovieInfo(getApplicationContext(), mPostCoreData, inputData, mEditVideoData, duration,
                mAddMovieInfoListener);
    }

    /**
     * 渡された表示文字列としてアラートダイアログを表示.
     *
     * @param id
     *            表示する文字列のリソースID
     */
    private void displayAlertById(int id, int requestCode) {
        String message = getString(id);
        displayAlertByString(message, requestCode);
    }

    /**
     * Replaces any fragment under the alert tag and adds the transaction to the back stack.
     * requestCode comes back through onPositiveClick.
     */
    private void displayAlertByString(String message, int requestCode) {
        // アラートダイアログを表示
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ALERT_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = AlertDialogFragment.newInstance(message, requestCode, true, false);
        newFragment.show(ft, FRAGMENT_TAG_ALERT_DIALOG);
    }

    /**
     * For non-premium Nico accounts, the toggle and the auth flag are turned off and the stored
     * Nico share data is cleared. The alert's positive button only re-enables the buttons, so
     * nothing is posted.
     */
    private void nicoGeneralAlert() {
        LogUtils.LOGD(TAG, "nicoGeneralAlert");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayAlertById(R.string.openrec_post_video_attention_nico_general, ALERT_DIALOG_TYPE_NICO_GENERAL);
                setNicoAuth(false);
                mNiconicoButton.setChecked(false);
                //ニコ動プレミアム会員ではない場合、ここでトークンクリア
                PreferencesUtils.clearSharedNico(getApplicationContext());
            }
        });
    }

    /**
     * The limit is 100,000,000 bytes. A larger file with isPremium true gets the trim alert and is
     * not posted. Otherwise the duration is read again and the post goes ahead. File.length gives
     * 0 for a missing file, which passes the check.
     */
    private void nicoMovieSizeCheck(boolean isPremium) {
        LogUtils.LOGD(TAG, "nicoMovieSizeCheck");
        File iFile = new File(mEditVideoData.getUploadGameVideoPath());
        long bytes = iFile.length();
        // ニコニコ動画100MB制限
        if (isPremium && bytes > 100000000) {
            // 動画切り替えアラート
            displayAlertById(R.string.openrec_post_video_attention_trim, ALERT_DIALOG_TYPE_ATTENTION_TRIM);
        } else {
            // ニコ 100MB以下
            // 動画時間組み込み
            int duration = videoLengthCheck();
            postVideoInternal(duration);
        }
    }

    /**
     * Uses the tag "dialog", which close looks up to tell that posting has finished.
     */
    private void showPostVideoDialog(MovieInfo movieInfo, PostCoreData postCoreData) {
        // 投稿後確認ダイアログを表示
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = PostVideoDialogFragment.newInstance(postCoreData, movieInfo, mOpenRecConnectStatus);
        newFragment.show(ft, "dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch handles one screen that was started for a result. Most set
        // mAuthenticationStateNotRefresh, so the onResume that follows keeps this outcome instead
        // of refetching the state.
        switch (requestCode) {
        case EDIT_VIDEO_ACTIVITY:
            mAuthenticationStateNotRefresh = true;
            onActivityResultFromEditVideo(resultCode, data);
            break;

        // 同意画面
        case AGREEMENT_ACTIVITY:
            mAuthenticationStateNotRefresh = true;
            // 同意処理が完了したらアップロード処理を起動いたします
            if (resultCode == RESULT_OK) {
                postVideo();
            } else {
                // ボタンを有効化します
                setButtonEnable(true);
            }
            break;

        // Facebook認証
        case AUTH_TYPE_FACEBOOK:
            mAuthenticationStateNotRefresh = true;
            // Facebookシェアボタンの状態を変更します
            if (resultCode == RESULT_OK) {
                // SNSシェアボタンを有効化します
                setFacebookAuth(true);
                //ボタンを有効化します
                setButtonEnable(true);
            } else {
                // A failed or cancelled sign-in unchecks the toggle, which through
                // mOnCheckedChangeListener also stores the share flag as off. If the sign-in
                // screen reports a cleared account, the whole screen closes.
                mFacebookButton.setChecked(false);
                //ボタンを有効化します
                setButtonEnable(true);
                notifyClearedAccount(data);
            }
            break;

        // Twitter認証
        case AUTH_TYPE_TWITTER:
            mAuthenticationStateNotRefresh = true;
            // Twitterシェアボタンの状態を変更します
            if (resultCode == RESULT_OK) {
                // SNSシェアボタンを有効化します
                setTwitterAuth(true);
                // ボタンを有効化します
                setButtonEnable(true);
            } else {
                mTwitterButton.setChecked(false);
                //ボタンを有効化します
                setButtonEnable(true);
                notifyClearedAccount(data);
            }
            break;
        // Youtube認証
        case REQUEST_GOOGLE_PLAY_SERVICES:
            // This branch does not set mAuthenticationStateNotRefresh, so the next onResume
            // refetches the state. On success an account is chosen or authorized. Otherwise
            // YouTube is unchecked only if Play services are still unavailable.
            if (resultCode == RESULT_OK) {
                haveGooglePlayServices();
            } else {
                if (!checkGooglePlayServicesAvailable(false)) {
                    mYoutubeButton.setChecked(false);
                }
                setButtonEnable(true);
            }
            break;
        case REQUEST_ACCOUNT_PICKER:
            mAuthenticationStateNotRefresh = true;
            // The picked account goes into the field, the credential and preferences before
            // tryAuth asks for a token. A result without an account name just re-enables the
            // buttons.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    mChosenAccountName = accountName;
                    mCredential.setSelectedAccountName(accountName);
                    PreferencesUtils.setYoutubeAccount(getApplicationContext(), mChosenAccountName);
                    tryAuth();
                } else {
                    setButtonEnable(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                LogUtils.LOGD(TAG, "REQUEST_ACCOUNT_PICKER:RESULT_CANCELED");
                mYoutubeButton.setChecked(false);
                setButtonEnable(true);
            } else {
                setButtonEnable(true);
            }
            break;
        case REQUEST_AUTHORIZATION:
            mAuthenticationStateNotRefresh = true;
            // Returns from the consent screen of a recoverable Google error. A cancel unchecks
            // YouTube; any other result is accepted without calling tryAuth again.
            if (resultCode == RESULT_CANCELED) {
                LogUtils.LOGD(TAG, "REQUEST_AUTHORIZATION RESULT_CANCELED");
                // チェックボタンをOFF
                mYoutubeButton.setChecked(false);
            }
            setButtonEnable(true);
            break;
        // ニコニコ動画Web認証
        case AUTH_TYPE_NICONICO:

            mAuthenticationStateNotRefresh = true;
            // The web sign-in screen opened by mNicoAuthListener.onFailed returns here. Unless it
            // was cancelled, nicoToken completes sign-in and mNicoTokenListener sets the final
            // toggle state. The buttons are re-enabled right away, before that reply arrives.
            if (resultCode == RESULT_CANCELED) {
                setNicoAuth(false);
                mNiconicoButton.setChecked(false);
            } else {
                ServerNicoUtils.nicoToken(getApplicationContext(), mPostCoreData, mNicoTokenListener);
            }
            setButtonEnable(true);
            break;
        case NICO_AGREEMENT_ACTIVITY:
            // ニコニコ動画Auth
            mAuthenticationStateNotRefresh = true;
            // The agreement was accepted, so sign-in starts through nicoAuth and mNicoAuthListener
            // handles its outcome.
            if (resultCode == RESULT_OK) {
                ServerNicoUtils.nicoAuth(getApplicationContext(), mPostCoreData, mNicoAuthListener);
            } else if (resultCode == RESULT_CANCELED) {
                //ニコ動連携ボタンをfalseにする
                mNiconicoButton.setChecked(false);
                //ボタンを有効化します
                setButtonEnable(true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Times from the edit screen are in milliseconds. Start 10000 and end 70000 set
     * mTrimmedDuration to 60000, later read as 60 s. A range of zero or less keeps the earlier
     * value. Recorded and trim-needing results show the camera icon, and only the trim case
     * registers mTrimListener again.
     */
    private void onActivityResultFromEditVideo(int resultCode, Intent data) {
        ImageView edit_image = (ImageView)findViewById(R.id.post_video_edit_image);
        if(resultCode == RESULT_OK) {
            if(data != null) {
                EditVideoData editVideoData = (EditVideoData)data.getSerializableExtra(EXTRA_EDIT_VIDEO_DATA);
                int durationTime = editVideoData.endTime - editVideoData.startTime;
                if(durationTime > 0) {
                    mTrimmedDuration = durationTime;
                }
                if(editVideoData.isRecorded()) {
                    edit_image.setImageResource(R.drawable.openrec_video_upload_camera);
                } else if(editVideoData.isTrimNecessary()) {
                    edit_image.setImageResource(R.drawable.openrec_video_upload_camera);
                    AmazonS3NetworkService.addTrimListener(mTrimListener);
                } else {
                    edit_image.setImageResource(mEditVideoMicIconId);
                }
                // The result is copied into the existing mEditVideoData, and the intent extra is
                // refreshed to match.
                mEditVideoData.set(editVideoData);
                getIntent().putExtra(EXTRA_EDIT_VIDEO_DATA, mEditVideoData);
            }
        } else {
            edit_image.setImageResource(mEditVideoMicIconId);
        }
        setButtonEnable(true);
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, PostVideoActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    /**
     * Only a user-recoverable status returns false, optionally after showing the Play services
     * error dialog, whose result comes back as REQUEST_GOOGLE_PLAY_SERVICES. Success and any
     * non-recoverable status both return true.
     */
    private boolean checkGooglePlayServicesAvailable(boolean showError) {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            if (showError) {
                showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            }
            return false;
        }
        return true;
    }

    /**
     * With no remembered account the picker runs first, and its result reaches tryAuth through
     * REQUEST_ACCOUNT_PICKER.
     */
    private void haveGooglePlayServices() {
        if (mChosenAccountName == null) {
            chooseAccount();
        } else {
            tryAuth();
        }
    }

    private void chooseAccount() {
        startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    @Override
    public void onPositiveClick(int requestCode) {
        // Informational alerts only re-enable the buttons that the triggering action disabled. The
        // missing-video and cleared-account alerts close the screen instead. Negative clicks do
        // nothing.
        switch (requestCode) {
        case ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED:
        case ALERT_DIALOG_TYPE_ATTENTION_TRIM:
        case ALERT_DIALOG_TYPE_ATTENTION_3G:
        case ALERT_DIALOG_TYPE_NICO_GENERAL:
        case ALERT_DIALOG_TYPE_ATTENTION_OVER_30MIN:
            setButtonEnable(true);
            break;

        // ゲーム動画読み込み失敗
        case ALERT_DIALOG_TYPE_DISABLE_LOAD_VIDEO:
            close();
            break;
        case ALERT_DIALOG_TYPE_CLEARED_ACCOUNT:
            close();
            break;
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    /**
     * GoogleAuthUtil.getToken blocks and may not run on the main thread, so it runs on a new
     * thread and posts results back. The token is discarded; the call only confirms that the
     * chosen account can authorize the scope. A recoverable failure opens the consent screen. Any
     * other failure clears the stored YouTube flag and unchecks the toggle.
     */
    private void tryAuth() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleAuthUtil.getToken(getApplicationContext(), mChosenAccountName, GOOGLE_AUTH_SCOPE_STRING);
                    //認証成功時のボタン制御
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setButtonEnable(true);
                        }
                    });
                } catch (UserRecoverableAuthException userAuthEx) {
                    LogUtils.LOGD(TAG, "tryAuth UserRecoverableAuthException");
                    getUserRecoverableAuthException(userAuthEx.getIntent());
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, e.getMessage());
                    failedGoogleAuthGetToken();
                }
            }
        });

        thread.start();
    }

    /**
     * Starts the consent intent carried by UserRecoverableAuthException; the answer returns as
     * REQUEST_AUTHORIZATION.
     */
    private void getUserRecoverableAuthException(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(intent, REQUEST_AUTHORIZATION);
            }
        });
    }

    private void failedGoogleAuthGetToken() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //YouTube利用承認を一度クリア
                PreferencesUtils.clearSharedYoutube(getApplicationContext());
                // チェックボタンを戻す
                mYoutubeButton.setChecked(false);
                setButtonEnable(true);
            }
        });
    }

    /**
     * Shows how many code points remain and strips newlines after each change. It is paired with
     * an InputLengthFilter for its maximum.
     */
    public static class InputTextWatcher implements TextWatcher {
        private InputLengthFilter mFilter;
        private TextView mCounterView;

        public InputTextWatcher(InputLengthFilter filter, TextView counterView) {
            super();
            mFilter = filter;
            mCounterView = counterView;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mCounterView != null) {
                int max = mFilter.getMax();
                // 絵文字対応により不具合回避
                int rest = max - s.toString().codePointCount(0, s.length());
                mCounterView.setText(String.valueOf(rest));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 改行を削除
            for (int i = s.length(); i > 0; i--) {
                // Walks from the end, so removing a char does not shift positions still to be
                // checked. "a\nb\n" loses index 3, then index 1, and becomes "ab".
                if (s.subSequence(i - 1, i).toString().equals("\n")) {
                    s.replace(i - 1, i, "");
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    /**
     * Caps the field at mMax code points by trimming the incoming source, the only part an
     * InputFilter can change.
     */
    public static class InputLengthFilter implements InputFilter {

        // 入力最大文字数
        private final int mMax;

        /**
         * コンストラクタ
         */
        public InputLengthFilter(int max) {
            mMax = max;
        }

        @Override
        public CharSequence filter(
                // 入力された文字列
                CharSequence source,
                // 入力開始位置
                int start,
                // 入力終了位置
                int end,
                // EditTextに元々入力されてる文字列
                Spanned dest,
                // 置換開始位置
                int dstart,
                // 置換終了位置
                int dend) {

            // keep is the room left: mMax minus the code points that remain in dest once the
            // replaced range of dend - dstart chars is removed. With mMax 255, a dest of 250 code
            // points and a plain insert, keep is 5.
            int keep = mMax - (dest.toString().codePointCount(0, dest.length()) - (dend - dstart));

            // No room rejects the whole insertion. Returning null accepts the source unchanged,
            // which happens when its length in chars fits within keep.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null;
            } else {
                // Otherwise the first keep chars are kept, so 8 typed chars with keep 5 keep 5. If
                // the last kept char is a high surrogate, its low half is included too, so an
                // emoji is never split; the result can then be one char longer than keep.
                int endPos = start + keep;
                if (Character.isHighSurrogate(source.charAt(endPos - 1))) {
                    ++endPos;
                }
                return source.subSequence(start, endPos);
            }
        }

        /**
         * 入力最大文字数を取得する
         */
        public int getMax() {
            return mMax;
        }
    }

    private void showLoading() {
        // The mode is set on each call, but the fragment is added only when not attached. The
        // queued Nico path calls this once while waiting and again in postVideoInternal, and still
        // shows one overlay.
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.UPDATE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!mLoadingFragment.isAdded()) {
            ft.add(R.id.post_video_loading, mLoadingFragment);
            ft.commit();
        }
    }

    private void hideLoading() {

        // Removes the shared fragment only when it is attached, so calling this with nothing shown
        // does nothing.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (mLoadingFragment.isAdded()) {
            ft.remove(mLoadingFragment);
            ft.commit();
        }
    }

    /**
     * Stores a toggle as the remembered share choice; unknown auth types are ignored.
     */
    private void saveShareButtonState(@AUTH_TYPE int authType, boolean isChecked) {
        switch (authType) {

        // FB
        case AUTH_TYPE_FACEBOOK:
            PreferencesUtils.setSharedFacebook(getApplicationContext(), isChecked);
            break;

        // Twitter
        case AUTH_TYPE_TWITTER:
            PreferencesUtils.setSharedTwitter(getApplicationContext(), isChecked);
            break;

        // Youtube
        case AUTH_TYPE_YOUTUBE:
            PreferencesUtils.setSharedYoutube(getApplicationContext(), isChecked);
            break;

        // ニコニコ
        case AUTH_TYPE_NICONICO:
            PreferencesUtils.setSharedNico(getApplicationContext(), isChecked);
            break;
        case AUTH_TYPE_OPENRECTV:
            PreferencesUtils.setSharedOpenrecTv(getApplicationContext(), isChecked);
            break;
        default:
            break;
        }
    }

    /**
     * Reads the remembered choice for one destination; any other value yields false.
     */
    private boolean getShareButtonState(@AUTH_TYPE int authType) {
        boolean isShared = false;
        switch (authType) {

        // FB
        case AUTH_TYPE_FACEBOOK:
            isShared = PreferencesUtils.isSharedFacebook(getApplicationContext());
            break;

        // Twitter
        case AUTH_TYPE_TWITTER:
            isShared = PreferencesUtils.isSharedTwitter(getApplicationContext());
            break;

        // Youtube
        case AUTH_TYPE_YOUTUBE:
            isShared = PreferencesUtils.isSharedYoutube(getApplicationContext());
            break;

        // ニコニコ
        case AUTH_TYPE_NICONICO:
            isShared = PreferencesUtils.isSharedNico(getApplicationContext());
            break;
        case AUTH_TYPE_OPENRECTV:
            isShared = PreferencesUtils.isSharedOpenrecTv(getApplicationContext());
            break;
        }
        return isShared;
    }

    /**
     * A click on a disabled view is dropped. Otherwise the group is disabled before dispatch, so a
     * second tap during the flow is ignored, and the flows re-enable the group from their own
     * callbacks.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.isEnabled()) {
                setButtonEnable(false);
            } else {
                return;
            }

            int id = v.getId();

            //サムネイル
            if (id == R.id.post_video_thumbnail) {
                onPostVideoThumbnail();

                //ヘルプ
            } else if (id == R.id.sns_help_button) {
                onSnsHelpButton();

                // 閉じる
            } else if (id == R.id.post_video_close_wrapper) {
                close();

                //動画アップロード
            } else if (id == R.id.post_video_upload) {
                onPostVideoUpload();
            }
        }
    };

    /**
     * Checking a toggle disables the group until that destination is confirmed linked; unchecking
     * only stores the choice. Calls to setChecked from code, as in setAuthStatus and the activity
     * result branches, also arrive here whenever the state actually changes.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // ONにした場合のみ有効化を解除
            if (isChecked) {
                setButtonEnable(false);
            }

            int id = buttonView.getId();

            // Facebook
            if (id == R.id.post_video_facebook_button) {
                if (isChecked) {
                    //認証情報チェック
                    if (!isAuthFacebook()) {
                        // FB認証
                        SnsAuthActivity.startSnsAuthActivity(PostVideoActivity.this, SnsAuthFragment.SHARE_FACEBOOK,
                                AUTH_TYPE_FACEBOOK);
                    } else {
                        //ボタンを有効化します
                        setButtonEnable(true);
                    }
                    // The on choice is stored at once, even while sign-in is pending. A failed
                    // sign-in later unchecks the toggle, which stores off again.
                    saveShareButtonState(AUTH_TYPE_FACEBOOK, true);
                } else {
                    saveShareButtonState(AUTH_TYPE_FACEBOOK, false);
                }

                // Twitter
            } else if (id == R.id.post_video_twitter_button) {
                if (isChecked) {
                    //認証情報チェック
                    if (!isAuthTwitter()) {
                        // Twitter認証
                        SnsAuthActivity.startSnsAuthActivity(PostVideoActivity.this, SnsAuthFragment.SHARE_TWITTER,
                                AUTH_TYPE_TWITTER);
                    } else {
                        //ボタンを有効化します
                        setButtonEnable(true);
                    }
                    saveShareButtonState(AUTH_TYPE_TWITTER, true);
                } else {
                    saveShareButtonState(AUTH_TYPE_TWITTER, false);
                }

                // Youtube
            } else if (id == R.id.post_video_youtube_button) {
                if (isChecked) {
                    // Google Play開発者サービスの有無をチェック
                    if (checkGooglePlayServicesAvailable(true)) {
                        haveGooglePlayServices();
                    } else {
                        //ボタンを有効化します
                        setButtonEnable(true);
                    }
                    saveShareButtonState(AUTH_TYPE_YOUTUBE, true);
                } else {
                    saveShareButtonState(AUTH_TYPE_YOUTUBE, false);
                }

                // ニコニコボタン
            } else if (id == R.id.post_video_niconico_button) {
                if (isChecked) {
                    // Without a stored agreement, the agreement screen runs first and returns as
                    // NICO_AGREEMENT_ACTIVITY, which then calls nicoAuth.
                    if (PreferencesUtils.isAgreementNico(getApplicationContext())) {
                        //同意済み
                        // 認証情報チェック
                        if (!isAuthNico()) {
                            //通常のニコニコ認証
                            ServerNicoUtils.nicoAuth(getApplicationContext(), mPostCoreData, mNicoAuthListener);
                        } else {
                            // ボタンを有効化します
                            setButtonEnable(true);
                        }
                    } else {
                        // ニコニコ動画、利用規約の同意をとる
                        Intent intent = AgreementActivity.createIntent(PostVideoActivity.this, true);
                        startActivityForResult(intent, NICO_AGREEMENT_ACTIVITY);
                        overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
                    }
                    saveShareButtonState(AUTH_TYPE_NICONICO, true);
                } else {
                    saveShareButtonState(AUTH_TYPE_NICONICO, false);
                }
            } else if (id == R.id.openrec_status_button) {
                // The connect option needs no sign-in, so checking it re-enables the group right
                // away.
                saveShareButtonState(AUTH_TYPE_OPENRECTV, isChecked);
                if (isChecked) {
                    // ボタンを有効化します
                    setButtonEnable(true);
                }
            }
        }
    };

    private ServerOpenrecUtils.AddMovieInfoListener mAddMovieInfoListener = new ServerOpenrecUtils.AddMovieInfoListener() {

        @Override
        public void onResponse(final MovieInfo movieInfo, final PostCoreData postCoreData, UserInputData inputData,
                EditVideoData editVideoData) {
            /* S3アップロード */
            LogUtils.LOGD(TAG, "postVideo:startS3Upload");
            // Once the server has registered the movie, the upload is handed to
            // AmazonS3NetworkService, and then the UI switches to the post dialog. Both steps use
            // the values passed back, not the activity fields.
            AmazonS3NetworkService.upload(PostVideoActivity.this, postCoreData, inputData, movieInfo, editVideoData);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ローディングアニメーション非表示
                    hideLoading();
                    showPostVideoDialog(movieInfo, postCoreData);
                }
            });
        }

        @Override
        public void onError(final ServerOpenrecUtils.NetworkException e) {
            LogUtils.LOGE(TAG, e);
            // エラーメッセージ
            runOnUiThread(new Runnable() {
                public void run() {
                    // ローディングアニメーション非表示
                    hideLoading();
                    // -3: アカウントがクリアされている
                    if (e.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                        // A cleared account shows the server's message and closes the screen on
                        // confirm. Any other error is shown as a connection problem, and
                        // confirming it re-enables the buttons.
                        showClearedAccountAlertDialog(e.getMessage());
                    } else {
                        displayAlertById(R.string.openrec_post_video_attention_network_unconnected,
                                ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED);
                    }
                }
            });
        }

    };


    /**
     * ニコニコアカウント認証用
     */
    private ServerNicoUtils.NicoAuthListener mNicoAuthListener = new ServerNicoUtils.NicoAuthListener() {
        @Override
        public void onSuccess() {
            // ボタンを有効化させます
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setNicoAuth writes the flag before checking the toggle. When setChecked
                    // reaches mOnCheckedChangeListener with the agreement stored, isAuthNico is
                    // already true, so the listener just re-enables the buttons instead of
                    // starting sign-in again.
                    setNicoAuth(true);
                    mNiconicoButton.setChecked(true);
                    setButtonEnable(true);
                }
            });
        }

        @Override
        public void onFailed(String url) {
            // onFailed supplies a sign-in URL. The web screen opens with the callback URL from
            // mPostCoreData and returns as AUTH_TYPE_NICONICO.
            AuthWebViewActivity.startAuthWebViewActivity(PostVideoActivity.this, mPostCoreData.nicoCallbackUrl, url,
                    AUTH_TYPE_NICONICO);
        }

        @Override
        public void onFailedGetToken() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNicoAuth(false);
                    mNiconicoButton.setChecked(false);
                    setButtonEnable(true);
                }
            });
        }

        @Override
        public void onError() {
            // ニコニコ認証をOFFにします
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNicoAuth(false);
                    mNiconicoButton.setChecked(false);
                    setButtonEnable(true);
                }
            });
        }
    };

    /**
     * ニコニコアップロード認証用
     */
    private ServerNicoUtils.NicoUploadAuthListener mNicoUploadAuthListener = new ServerNicoUtils.NicoUploadAuthListener() {

        @Override
        public void onResponse(NicoAuthData nicoAuthData) {
            // Non-premium accounts stop in nicoGeneralAlert. Premium accounts post now unless a
            // trim is running; then mIsQueuing and the loading overlay hold the post until
            // mTrimListener receives endTrim.
            mNicoAuthData = nicoAuthData;
            if (!nicoAuthData.isPremium()) {
                nicoGeneralAlert();
            } else if (!AmazonS3NetworkService.isTrimActive()) {
                nicoMovieSizeCheck(true);
            } else {
                //トリム処理中の場合、完了までロード表示で待機
                mIsQueuing = true;
                showLoading();
            }
        }

        @Override
        public void onError() {
            displayAlertById(R.string.openrec_post_video_attention_network_unconnected,
                    ALERT_DIALOG_TYPE_NETWORK_UNCONNECTED);
        }
    };

    /**
     * Acts only when a post is queued. Clearing mIsQueuing first means one endTrim triggers one
     * post, and the result code is not inspected.
     */
    private AmazonS3NetworkService.TrimListener mTrimListener = new AmazonS3NetworkService.TrimListener() {
        @Override
        public void endTrim(int result) {
            // トリム完了待ちの場合のみ動作
            if (mIsQueuing) {
                mIsQueuing = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nicoMovieSizeCheck(mNicoAuthData.isPremium());
                    }
                });
            }
        }
    };

    /**
     * Last step of web sign-in: success marks Nico linked and checks the toggle, and failure
     * unlinks and unchecks it. Both run on the UI thread.
     */
    private ServerNicoUtils.NicoTokenListener mNicoTokenListener = new ServerNicoUtils.NicoTokenListener() {
        @Override
        public void onSuccess() {
            // ボタンを有効化させます
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNicoAuth(true);
                    //ニコニコ認証ボタンをON
                    mNiconicoButton.setChecked(true);
                    setButtonEnable(true);
                }
            });
        }

        @Override
        public void onFailed() {
            // ニコニコ認証をOFFにします
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNicoAuth(false);
                    //ニコニコ認証ボタンをOFF
                    mNiconicoButton.setChecked(false);
                    setButtonEnable(true);
                }
            });
        }
    };

    /**
     * A response is applied through setAuthStatus. On error, a cleared-account status with a
     * message leads to the closing alert. Otherwise the state delivered with the error is still
     * applied, so the buttons are re-enabled.
     */
    private RequestUtils.AuthenticationStateListener mAuthStateListener = new RequestUtils.AuthenticationStateListener() {
        @Override
        public void onResponse(LoginUserInfo loginInfo, final AuthenticationState authState, Object requestData) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setAuthStatus(authState);
                }
            });
        }

        @Override
        public void onError(final Exception e, final AuthenticationState authState, Object requestData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = e.getMessage();
                    if (e instanceof ServerOpenrecUtils.NetworkException) {
                        ServerOpenrecUtils.NetworkException ne = (ServerOpenrecUtils.NetworkException)e;
                        // -3: アカウントがクリアされている
                        if (ne.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT && !TextUtils.isEmpty(msg)) {
                            showClearedAccountAlertDialog(msg);
                        } else {
                            setAuthStatus(authState);
                        }
                    } else {
                        setAuthStatus(authState);
                    }
                }
            });
        }
    };

    /**
     * Enter is consumed on both down and up, so no newline reaches the field, and the keyboard is
     * hidden once, on the down event.
     */
    private View.OnKeyListener mEditorOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // ENTERキーの押下を無効
            boolean result = false;
            // ENTERキーは、ハードウェアキーとソフトウェアキーの両方が存在
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                // ハードウェアキーのENTERキーが押下された場合
                // ENTERキーが下がった時のみ手動で下げる処理を行う
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imManager = (InputMethodManager)v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // ENTERキーを無効とするため、リスナーとしてtrueを返す
                result = true;
            }
            return result;
        }
    };

    /**
     * Soft keyboards send these actions with a null event, so null is handled like a down event.
     * Any listed action is consumed and hides the keyboard.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            // 確定系のアクションではソフトウェアキーボードを閉じる
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_NONE) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imManager = (InputMethodManager)v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                result = true;
            }
            return result;
        }
    };

    /**
     * ニコニコログイン状態変更通知
     *
     * @param isAuth
     */
    private synchronized void setNicoAuth(final boolean isAuth) {
        // The flag is written before setChecked because the checked-change listener reads
        // isAuthNico. mAuthenticationState must already have been set by setAuthStatus.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAuthenticationState.authNico = isAuth;
                // NicoボタンをON/OFF
                mNiconicoButton.setChecked(isAuth);
                // ボタンを有効化させます
                setButtonEnable(true);
            }
        });
    }

    /**
     * These accessors read and write fields of the shared mAuthenticationState object, which must
     * be non-null; the buttons that lead here stay disabled until the first response sets it.
     */
    private synchronized boolean isAuthFacebook() {
        // 共有データを参照
        return mAuthenticationState.authFacebook;
    }

    private synchronized boolean isAuthTwitter() {
        // 共有データを参照
        return mAuthenticationState.authTwitter;
    }

    private synchronized boolean isAuthNico() {
        // 共有データを参照
        return mAuthenticationState.authNico;
    }

    private synchronized void setFacebookAuth(boolean isAuth) {
        // 共有データを変更
        mAuthenticationState.authFacebook = isAuth;
    }

    private synchronized void setTwitterAuth(boolean isAuth) {
        // 共有データを変更
        mAuthenticationState.authTwitter = isAuth;
    }

    /**
     * Replaces the whole state object, then turns toggles off only for unlinked destinations, so
     * linked ones keep the user's choice. The null checks cover the early return in onCreate,
     * where the buttons are never looked up. A hidden connect toggle is also unchecked.
     */
    private synchronized void setAuthStatus(final AuthenticationState authState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAuthenticationState = authState;
                if (!authState.authFacebook && mFacebookButton != null) {
                    mFacebookButton.setChecked(false);
                }
                if (!authState.authTwitter && mTwitterButton != null) {
                    mTwitterButton.setChecked(false);
                }
                if (!authState.authYoutube && mYoutubeButton != null) {
                    mYoutubeButton.setChecked(false);
                }
                if (!authState.authNico && mNiconicoButton != null) {
                    mNiconicoButton.setChecked(false);
                }
                mOpenRecConnectStatus = authState.authOpenrecTv;

                // Saved so that the next onCreate shows or hides the connect toggle before this
                // response arrives.
                PreferencesUtils.setEnabledOpenrecTv(getApplicationContext(), mOpenRecConnectStatus);
                if (mOpenrecConnectButton != null) {
                    if (!mOpenRecConnectStatus) {
                        mOpenrecConnectButton.setVisibility(View.GONE);
                        mOpenrecConnectButton.setChecked(false);

                    } else {
                        mOpenrecConnectButton.setVisibility(View.VISIBLE);
                        mOpenrecConnectButton.setChecked(getShareButtonState(AUTH_TYPE_OPENRECTV));
                    }
                }

                // ボタンを有効化させます
                setButtonEnable(true);
            }
        });

    }

    /**
     * The sign-in screen signals a cleared account through an extra on its result. A null intent
     * or a missing extra leaves the screen open.
     */
    private void notifyClearedAccount(Intent data) {
        // アカウントがクリアされていれば画面を閉じる
        if (data != null) {
            if (data.getBooleanExtra(SnsAuthActivity.EXTRA_CLEARED_ACCOUNT, false)) {
                close();
            }
        }
    }
}
