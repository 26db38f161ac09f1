/*
 * Shows the fixed-width, non-cancelable popup that appears after a video is posted, offering to
 * send the video's URL to LINE, copy it to the clipboard, share it through cooperationOpenrecTv,
 * close the posting screen, or finish and go home. newInstance stores the post data, the movie
 * info and a connection flag in the arguments bundle, and the view setup and click handler read
 * them back from there. Android calls onCreateDialog to set up the window, then onCreateView to
 * inflate, scale, wire clicks and apply optional resource overrides, then onActivityCreated to set
 * the window width. All buttons share one listener that dispatches on the clicked view's id.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.MovieInfo;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.PackageUtils;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

public class PostVideoDialogFragment extends DialogFragment {
    /**
     * Argument keys, written only in newInstance and read in onCreateView and the click listener;
     * apart from the listener, the arguments bundle is this fragment's only state.
     */
    private static final String EXTRA_POST_CORE_DATA = "extra_post_core_data";
    private static final String EXTRA_MOVIE_INFO = "extra_movie_info";
    private static final String EXTRA_OPENREC_STATUS = "extra_openrec_status";

    /**
     * Both objects go in with putSerializable and are cast back on read, so PostCoreData and
     * MovieInfo must be Serializable; openConnectStatus only decides whether the open-app button
     * is shown.
     */
    public static PostVideoDialogFragment newInstance(PostCoreData postCoreData, MovieInfo movieInfo, boolean openConnectStatus) {
        final PostVideoDialogFragment fragment = new PostVideoDialogFragment();
        final Bundle args = new Bundle();

        args.putSerializable(EXTRA_POST_CORE_DATA, postCoreData);
        args.putSerializable(EXTRA_MOVIE_INFO, movieInfo);
        args.putBoolean(EXTRA_OPENREC_STATUS, openConnectStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The locale is refreshed before inflating so strings resolved by the layout use the
        // current locale.
        LocaleUtils.refreshLocale(getActivity());
        final View view = inflater.inflate(
                R.layout.openrec_fragment_post_video_dialog, container, false);

        /* ポップアップのサイズ指定 (コンテンツのサイズがディスプレイに不足している場合のみ) */
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scaling changes only how the view is drawn around its pivot, not its measured size;
        // onActivityCreated tests the same condition to pick the window width.
        if (ActivityRotationUtil.isMinimumDisplay(displayMetrics)) {
            final float scale = ActivityRotationUtil.getMinimumScale(displayMetrics);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }


        // These five clickable views all get mOnClickListener, which tells them apart by view id,
        // so a new button needs a matching id branch there.
        final LinearLayout lineIcon = (LinearLayout) view.findViewById(R.id.post_video_send_line);
        lineIcon.setOnClickListener(mOnClickListener);

        final LinearLayout copyIcon = (LinearLayout) view.findViewById(R.id.post_video_copy_url);
        copyIcon.setOnClickListener(mOnClickListener);

        final View openAppBtn = view.findViewById(R.id.btn_open_app);
        openAppBtn.setOnClickListener(mOnClickListener);

        /* OPENRECをすでに連携している場合はボタンを非表示に */
        final boolean isConnect = getArguments().getBoolean(EXTRA_OPENREC_STATUS, false);
        // The flag comes from the caller and is not reread; GONE removes the button from layout so
        // it leaves no gap. The click handler reads the connection state from preferences
        // separately.
        if (isConnect) {
            openAppBtn.setVisibility(View.GONE);
        } else {
            openAppBtn.setVisibility(View.VISIBLE);
        }

        final Button backButton = (Button) view.findViewById(R.id.post_video_back_button);
        backButton.setOnClickListener(mOnClickListener);
        final Button playButton = (Button) view.findViewById(R.id.post_video_play_video);
        playButton.setOnClickListener(mOnClickListener);


        applyPalette(view);

        return view;
    }

    /**
     * Applies a color palette to the views in this fragment.
     */
    private void applyPalette(View view) {

        // Each override is looked up by resource name at runtime; when a named resource is absent,
        // that part keeps the layout's own look.
        if (FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")) {
            final LinearLayout post_video_dialog_root = (LinearLayout) view.findViewById(R.id.post_video_dialog_root);
            // The background drawable is recolored and then set on the root layout; without the
            // matching color resource the root keeps the layout's background.
            final GradientDrawable post_video_dialog_background = (GradientDrawable)getResources().getDrawable(R.drawable.openrec_post_video_dialog_background);
            if (post_video_dialog_background != null) {
                post_video_dialog_background.setColor(getResources().getColor(FileUtils.getResourceId(getActivity(), "myOpenrecBackgroundColor", "color")));
                post_video_dialog_root.setBackground(post_video_dialog_background);
            }
        }

        if (FileUtils.isResourceExists(getActivity(), "myOpenrecTextColor", "color")) {
            // The color id is resolved once and applied to the five labels in the layout.
            final int textColorResId = FileUtils.getResourceId(getActivity(), "myOpenrecTextColor", "color");
            final TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setTextColor(getResources().getColor(textColorResId));
            final TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            textView2.setTextColor(getResources().getColor(textColorResId));
            final TextView textView3 = (TextView) view.findViewById(R.id.textView3);
            textView3.setTextColor(getResources().getColor(textColorResId));
            final TextView textView4 = (TextView) view.findViewById(R.id.textView4);
            textView4.setTextColor(getResources().getColor(textColorResId));
            final TextView textView5 = (TextView) view.findViewById(R.id.textView5);
            textView5.setTextColor(getResources().getColor(textColorResId));
        }

        if (FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_line", "drawable")) {
            final ImageView imageView2 = (ImageView) view.findViewById(R.id.imageView2);
            imageView2.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_line", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_wechat", "drawable")) {
            final ImageView imageView3 = (ImageView) view.findViewById(R.id.imageView3);
            imageView3.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_wechat", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_url", "drawable")) {
            final ImageView imageView4 = (ImageView) view.findViewById(R.id.imageView4);
            imageView4.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_url", "drawable")));
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_popup_backgame", "drawable")) {
            final Button post_video_back_button = (Button) view.findViewById(R.id.post_video_back_button);

            post_video_back_button.setBackground(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_popup_backgame", "drawable")));
            // The label text is cleared so only the replacement image shows on the button.
            post_video_back_button.setText("");
        }
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_popup_gohome", "drawable")) {
            final Button post_video_play_video = (Button) view.findViewById(R.id.post_video_play_video);

            post_video_play_video.setBackground(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_popup_gohome", "drawable")));
            post_video_play_video.setText("");
        }
        // Here the text is cleared before the background is set, unlike the two buttons above; the
        // outcome is the same.
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_video_upload_tv", "drawable")) {
            final Button btn_open_app = (Button) view.findViewById(R.id.btn_open_app);
            btn_open_app.setText("");

            btn_open_app.setBackground(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_video_upload_tv", "drawable")));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the dialog gets its content, which DialogFragment sets
        // after this method returns, so the no-title request is in time.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background lets the layout's own background be the only visible
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancel disabled, back and outside touches do not dismiss the popup; only the
        // buttons lead away from it.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Width is set here because the dialog window exists by now; for example, density 2.0
        // gives 680 px on a minimum display and 640 px otherwise.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width;
        if (ActivityRotationUtil.isMinimumDisplay(displayMetrics)) {
            width = (int) (340f * displayMetrics.density);
        } else {
            width = (int) (320f * displayMetrics.density);
        }

        final Dialog dialog = getDialog();
        // Only the width is changed; the other window attributes stay as they were.
        final WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = width;
        dialog.getWindow().setAttributes(layoutParams);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            final Context context = activity.getApplicationContext();
            // movieInfo may be null; the three sharing branches each check it and do nothing when
            // it is.
            final MovieInfo movieInfo = (MovieInfo) getArguments().getSerializable(EXTRA_MOVIE_INFO);

            final int id = v.getId();
            if (id == R.id.post_video_send_line) {
                sendToLine(activity, movieInfo);

            } else if (id == R.id.post_video_copy_url) {
                copyToClipboard(context, movieInfo);

            } else if (id == R.id.btn_open_app) {
                if (movieInfo != null) {
                    // When already connected, the user confirms through an alert first; otherwise
                    // the share is sent at once. Both paths set the shared flag and call
                    // cooperationOpenrecTv with the movie id and -1.
                    if (PreferencesUtils.isConnectedOpenrec(context)) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // Any earlier alert with the same tag is removed in the same transaction
                        // so repeated taps do not stack two alerts; addToBackStack lets back pop
                        // the new one.
                        Fragment prevFragment = getFragmentManager().findFragmentByTag("dialog_from_PostVideoDialogFragment");

                        if (null != prevFragment) {
                            ft.remove(prevFragment);
                        }

                        ft.addToBackStack(null);
                        String message = getString(R.string.openrec_careful_share_message);
                        final AlertDialogFragment fragment =
                                AlertDialogFragment.newInstance(message, 0, false, false);
                        fragment.setListener(new AlertDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onPositiveClick(int requestCode) {
                                PreferencesUtils.setSharedOpenrecTv(context, true);
                                // activity and context are the final locals captured from the
                                // enclosing onClick call.
                                RequestUtils.cooperationOpenrecTv(activity, movieInfo.getMovieId(), -1);
                            }

                            @Override
                            public void onNegativeClick(int requestCode) {
                            }
                        });
                        fragment.show(ft, "dialog_from_PostVideoDialogFragment");
                    } else {
                        PreferencesUtils.setSharedOpenrecTv(context, true);
                        RequestUtils.cooperationOpenrecTv(activity, movieInfo.getMovieId(), -1);
                    }
                }

            } else if (id == R.id.post_video_back_button) {
                // Closing only happens when the host is a PostVideoActivity; under any other host
                // this button does nothing.
                if (activity instanceof PostVideoActivity) {
                    ((PostVideoActivity) activity).close();
                }

            } else if (id == R.id.post_video_play_video) {

                // The post data is read before finish() so it can be handed to the home screen.
                final PostCoreData coreData = (PostCoreData) getArguments().getSerializable(EXTRA_POST_CORE_DATA);

                activity.finish();
                // getActivity() is called again here and returns the same activity as the local
                // captured above.
                HomeActivity.showHomeViewInternal(getActivity(), coreData);

            }
        }
    };

    /**
     * LINEフレンドに動画URLを送信する
     */
    private static void sendToLine(Activity activity, MovieInfo movieInfo) {
        if (movieInfo != null) {
            // The URL is the host string, then "movie/", then identifyId; with identifyId "abc" it
            // ends in "movie/abc", and the host string must supply any separator before "movie/".
            final String resouceTextStr = activity.getString(R.string.openrec_post_host_domain) + "movie/" + movieInfo.identifyId;

            final String lineUrl = "line://msg/text/";
            final String targetPackage = "jp.naver.line.android";
            // The installed check decides between opening the message link and sending the user to
            // the store.
            boolean installed = PackageUtils.isInstalled(activity, targetPackage);

            if (installed) {
                final String openUrl;
                try {
                    // The whole URL is percent-encoded so its colons and slashes become escapes
                    // such as "%3A" and "%2F" inside the message path; UTF-8 is a charset every
                    // Java runtime must support, so the catch below is not expected to run.
                    openUrl = lineUrl + URLEncoder.encode(resouceTextStr, "UTF-8");

                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(openUrl));
                    activity.startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Without the app, the store page for its package is opened instead, also with -1
                // as the last argument.
                RequestUtils.openMarket(activity, targetPackage, null, -1);
            }

            // The transition is applied whichever intent was started, right after starting it.
            activity.overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
        }
    }

    /**
     * 動画URLをClipboardにコピーする
     */
    private static void copyToClipboard(Context context, MovieInfo movieInfo) {
        if (movieInfo != null) {
            // Same URL format as sendToLine, resolved from the application context passed by the
            // listener.
            final String videoUrl = context.getString(R.string.openrec_post_host_domain) + "movie/" + movieInfo.identifyId;

            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("videoUrl", videoUrl);
            // The new clip replaces the current primary clip; no message is shown to confirm the
            // copy.
            clipboardManager.setPrimaryClip(clipData);
        }
    }
}
