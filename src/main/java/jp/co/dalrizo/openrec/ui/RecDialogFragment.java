/*
 * Shows a modal dialog where the user picks one of three recording modes (screen only, screen plus
 * face camera, screen plus voice), then saves the choice and closes. The static show method builds
 * the fragment and attaches the caller's dismiss listener. onCreateDialog sets up the window,
 * onCreateView inflates, themes and scales the layout and wires the toggles, and onActivityCreated
 * sizes the window width. The three toggle fields and mListener are shared between onCreateView
 * and its click handlers. The yes button is the only place that writes the preference and notifies
 * the listener.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.PreferencesUtils;

public class RecDialogFragment extends DialogFragment {

    /**
     * Treated as one single-choice group: each row click and the initial restore leave exactly one
     * of the three checked, and the yes handler reads them to pick the recording type.
     */
    private CompoundButton mScreenRecButton, mPlayingRecButton,mVoiceRecButton;
    /**
     * Called only from the yes handler, with a null dialog. It is cleared after that call and in
     * onDismiss, so it fires at most once and never when the dialog closes some other way.
     */
    private DialogInterface.OnDismissListener mListener;

    /**
     * Opens the dialog under the tag "rec_dialog" through a back-stack transaction and returns the
     * new instance.
     */
    public static RecDialogFragment show(Activity activity, DialogInterface.OnDismissListener listener) {
        final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

        // Removing any fragment already under the same tag in this transaction keeps a second copy
        // from stacking on top.
        final Fragment prev = activity.getFragmentManager().findFragmentByTag("rec_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        RecDialogFragment newFragment = new RecDialogFragment();
        newFragment.setOnDismissListener(listener);
        newFragment.show(ft, "rec_dialog");
        // Paired with cameraSettingHidden in the yes handler, which receives the chosen type.
        CoreUtils.cameraSettingShown();
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LocaleUtils.refreshLocale(getActivity());
        // In android.app.DialogFragment, onCreateDialog runs before onCreateView, so this false
        // replaces the true set there and is the value in effect.
        setCancelable(false);
        View view;
        LinearLayout wrapperLayout = null;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On the smallest landscape displays, the content is wrapped in a LinearLayout so the
        // window height can be fixed once the content has been laid out.
        if (ActivityRotationUtil.isLandscapeMinimumDisplay(metrics)) {
            view = inflater.inflate(R.layout.openrec_fragment_rec_dialog, container, false);
            wrapperLayout = new LinearLayout(getActivity());
            wrapperLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            wrapperLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int height = bottom - top;
                    if (height > 0) {
                        final View child = ((LinearLayout)v).getChildAt(0);
                        // Dividing by scaleY turns a scaled size back into layout pixels. For
                        // example, a child reporting 600 with scaleY 0.75 gives 800.
                        final int currentHeight = (int)(child.getHeight() / child.getScaleY());
                        if (currentHeight > 0) {
                            final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                            params.gravity = Gravity.CENTER;
                            params.height = currentHeight;
                            getDialog().getWindow().setAttributes(params);
                            // The listener removes itself once a positive height has been applied,
                            // so the window height is set only once. A zero height leaves it
                            // attached for the next layout pass.
                            v.removeOnLayoutChangeListener(this);
                        }
                    }
                }
            });
        } else {
            view = inflater.inflate(R.layout.openrec_fragment_rec_dialog, container, false);
        }

        // Palette overrides are applied before scaling and before the toggles are looked up, so
        // they only change appearance.
        applyPalette(view);

        // On minimum displays a fixed scale comes from ActivityRotationUtil. Otherwise the layout
        // shrinks only when the usable height is under 400dp.
        if (ActivityRotationUtil.isMinimumDisplay(metrics)) {
            final float scale = ActivityRotationUtil.getMinimumScale(metrics);
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else {
            // The status bar height is looked up through the platform's own dimen resource and
            // subtracted before converting to dp.
            final int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            final int statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
            // For example, heightPixels 1080, status bar 60 and density 3 give (1080-60)/3 =
            // 340dp, so the scale is 340/400 = 0.85.
            final int deviceDpHeight = (int)((metrics.heightPixels - statusBarHeight) / metrics.density);
            if (deviceDpHeight < 400) {
                final float scale = ((float)deviceDpHeight) / 400;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }

        final Button yesButton = (Button) view.findViewById(R.id.rec_dialog_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int recType;
                // Playing is checked first, then voice. If neither is checked the result is
                // play-only, so the screen toggle's own state is never read.
                if (mPlayingRecButton.isChecked()) {
                    recType=PlayingRecFragment.RECORDING_PLAY_AND_FACECAM;
                }
                else if(mVoiceRecButton.isChecked()){
                    recType=PlayingRecFragment.RECORDING_PLAY_AND_VOICE;
                }
                else {
                    recType = PlayingRecFragment.RECORDING_PLAY_ONLY;
                }
                PreferencesUtils.setRecordingType(getActivity(), recType);
                // The listener runs before the dialog is dismissed and is then nulled, so the
                // onDismiss path cannot trigger it a second time.
                if (mListener != null) {
                    mListener.onDismiss(null);
                    mListener = null;
                }

                CoreUtils.cameraSettingHidden(String.valueOf(recType));
                RecDialogFragment.this.dismiss();
            }
        });

        mScreenRecButton = (CompoundButton) view.findViewById(R.id.rec_dialog_screen_rec_toggle);
        mPlayingRecButton = (CompoundButton) view.findViewById(R.id.rec_dialog_playing_rec_toggle);
        mVoiceRecButton = (CompoundButton) view.findViewById(R.id.rec_dialog_voice_rec_toggle);

        ((View)mScreenRecButton.getParent()).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!mScreenRecButton.isChecked()) {
                    mScreenRecButton.setChecked(true);
                    mPlayingRecButton.setChecked(false);
                    mVoiceRecButton.setChecked(false);

                }
            }
        });
        ((View)mPlayingRecButton.getParent()).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!mPlayingRecButton.isChecked()) {
                    mScreenRecButton.setChecked(false);
                    mPlayingRecButton.setChecked(true);
                    mVoiceRecButton.setChecked(false);
                }
            }
        });
        ((View)mVoiceRecButton.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(!mVoiceRecButton.isChecked()){
                    mScreenRecButton.setChecked(false);
                    mPlayingRecButton.setChecked(false);
                    mVoiceRecButton.setChecked(true);
                }
            }
        });

        // Restores the saved type. The default branch covers play-only and also any stored value
        // that matches neither constant, selecting screen only.
        switch (PreferencesUtils.getRecordingType(getActivity())) {
            case PlayingRecFragment.RECORDING_PLAY_AND_FACECAM:
                mScreenRecButton.setChecked(false);
                mPlayingRecButton.setChecked(true);
                mVoiceRecButton.setChecked(false);
                break;
            case PlayingRecFragment.RECORDING_PLAY_AND_VOICE:
                mScreenRecButton.setChecked(false);
                mPlayingRecButton.setChecked(false);
                mVoiceRecButton.setChecked(true);
                break;
            default:
                mScreenRecButton.setChecked(true);
                mPlayingRecButton.setChecked(false);
                mVoiceRecButton.setChecked(false);
                break;
        }

        // In landscape the wrapper becomes the dialog content, so its layout-change listener can
        // size the window.
        return wrapperLayout != null ? wrapperLayout : view;
    }

    /**
     * Replaces colours, images and toggle backgrounds with optional resources found by name. Each
     * override is applied only when its named resource exists, so with none present the inflated
     * layout stays unchanged.
     */
    private void applyPalette(View view) {
         if (FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")) {
             LinearLayout rec_dialog_bg = (LinearLayout) view.findViewById(R.id.rec_dialog_bg);
             // The dialog background drawable is recoloured and then set on the rec_dialog_bg
             // layout.
             GradientDrawable gradientDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.openrec_post_video_dialog_background);
             if(gradientDrawable != null){
                 gradientDrawable.setColor(getResources().getColor(FileUtils.getResourceId(getActivity(), "myOpenrecBackgroundColor", "color")));
                 rec_dialog_bg.setBackground(gradientDrawable);
             }
         }
         if (FileUtils.isResourceExists(getActivity(), "myOpenrecTextColor", "color")) {
             int myOpenrecTextColor = FileUtils.getResourceId(getActivity(), "myOpenrecTextColor", "color");
             TextView tx = (TextView)view.findViewById(R.id.rec_dialog_message);
             tx.setTextColor(getResources().getColor(myOpenrecTextColor));
             tx = (TextView)view.findViewById(R.id.rec_only_tx);
             tx.setTextColor(getResources().getColor(myOpenrecTextColor));
             tx = (TextView)view.findViewById(R.id.rec_and_facecam_tx);
             tx.setTextColor(getResources().getColor(myOpenrecTextColor));
             tx = (TextView)view.findViewById(R.id.rec_and_voice_tx);
             tx.setTextColor(getResources().getColor(myOpenrecTextColor));
         }
         if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_screen", "drawable")) {
                 ImageView img = (ImageView)view.findViewById(R.id.rec_only_img);
                 img.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_screen", "drawable")));
         }
         if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_camera", "drawable")) {
             ImageView img = (ImageView)view.findViewById(R.id.rec_and_facecam_img);
             img.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_camera", "drawable")));
         }
         if (FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_voice", "drawable")) {
             ImageView img = (ImageView)view.findViewById(R.id.rec_and_voice_img);
             img.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_voice", "drawable")));
         }
         if(FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_goplay", "drawable")){
             Button b =(Button)view.findViewById(R.id.rec_dialog_yes);
             b.setBackground(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_goplay", "drawable")));
             // The custom background image replaces the label, so the text is cleared.
             b.setText("");
         }
         // Only the presence of the check_off drawable is tested here. The check_on drawable is
         // looked up by name inside this block as well.
         if(FileUtils.isResourceExists(getActivity(), "my_openrec_record_setting_check_off", "drawable")){
             StateListDrawable mToggleButtonScreenDrawable = new StateListDrawable();
             StateListDrawable mToggleButtonCameraDrawable = new StateListDrawable();
             StateListDrawable mToggleButtonVoiceDrawable = new StateListDrawable();
             // The checked entry is added first because a StateListDrawable uses the first
             // matching state. A checked, unfocused toggle therefore shows check_on, not
             // check_off.
             mToggleButtonScreenDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_on", "drawable")));
             mToggleButtonScreenDrawable.addState(new int[] { -android.R.attr.state_focused }, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_off", "drawable")));
             view.findViewById(R.id.rec_dialog_screen_rec_toggle).setBackground(mToggleButtonScreenDrawable);
             mToggleButtonCameraDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_on", "drawable")));
             mToggleButtonCameraDrawable.addState(new int[] { -android.R.attr.state_focused }, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_off", "drawable")));
             view.findViewById(R.id.rec_dialog_playing_rec_toggle).setBackground(mToggleButtonCameraDrawable);
             mToggleButtonVoiceDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_on", "drawable")));
             mToggleButtonVoiceDrawable.addState(new int[] { -android.R.attr.state_focused }, getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_record_setting_check_off", "drawable")));
             view.findViewById(R.id.rec_dialog_voice_rec_toggle).setBackground(mToggleButtonVoiceDrawable);

         }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        // requestFeature has to run before the window gets content, which is why it is set here
        // and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background lets the layout's own rounded background, recoloured in
        // applyPalette, define the visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setCancelable(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Dialog dialog = getDialog();
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is based on the shorter screen side, so it stays the same in either
        // orientation. At density 2 and a short side of 720px, the margin is 20*2*2 = 80 and the
        // width is 640.
        final int defaultWidth = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        if (ActivityRotationUtil.isMinimumDisplay(metrics)) {
            params.width = defaultWidth;
        } else {
            final int margin = (int)(20 * metrics.density * 2);
            params.width = defaultWidth - margin;
        }
        dialog.getWindow().setAttributes(params);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mListener = listener;
    }

}
