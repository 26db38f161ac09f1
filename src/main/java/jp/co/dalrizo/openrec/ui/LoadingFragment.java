/*
 * Shows a loading layout whose background color depends on a mode chosen by the host.
 * setCurrentMode must be called before the fragment resumes, because the color is applied only in
 * onResume and only for modes other than DEFAULT, which keeps the layout's own background.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalrizo.openrec.R;

/**
 * ローディング用フラグメント
 */
public class LoadingFragment extends Fragment {

    /**
     * Kept so setBackgroundColor can recolor the inflated layout; the color step is skipped while
     * it is still null.
     */
    private View mRootView;
    private Mode mCurrentMode = Mode.DEFAULT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.openrec_fragment_loading, container, false);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCurrentMode != Mode.DEFAULT) {
            setBackgroundColor();
        }
    }

    /**
     * Only records the mode; the view changes at the next onResume.
     */
    public void setCurrentMode(Mode mode) {
        mCurrentMode = mode;
    }

    /**
     * 背景色を設定する
     * モードによって、背景色が変わる
     */
    private void setBackgroundColor() {
        if (mRootView != null) {

            int colorId;
            // INITIAL gives the app's black, UPDATE gives a transparent background so the screen
            // beneath stays visible, and WEB_LOAD gives white.
            switch (mCurrentMode) {
                case INITIAL:
                    colorId = R.color.openrec_black;
                    break;
                case UPDATE:
                    colorId = android.R.color.transparent;
                    break;
                case WEB_LOAD:
                    colorId = android.R.color.white;
                    break;
                default:
                    throw new RuntimeException("unknown mode. " + mCurrentMode);
            }

            mRootView.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    public enum Mode {
        DEFAULT,
        INITIAL,
        UPDATE,
        WEB_LOAD,
    }
}
