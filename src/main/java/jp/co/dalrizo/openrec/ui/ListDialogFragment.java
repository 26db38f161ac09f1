/*
 * Shows a bottom-style list dialog whose captions come from a string-array resource or a string
 * array, with optional per-item text colors and enable flags. The two newInstance factories store
 * everything in the arguments bundle, and onCreateView turns each enabled caption into a button.
 * Button taps, the cancel button and framework cancel/dismiss events are reported to an
 * OnSelectItemListener together with the caller's request code, so one listener can serve several
 * dialogs.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.LocaleUtils;

/**
 * リストダイアログ
 */
public class ListDialogFragment extends DialogFragment {

    /**
     * Argument keys. The title and list-ID keys hold resource IDs, while EXTRA_STRING_LIST holds
     * literal captions; onCreateView checks EXTRA_STRING_LIST first and falls back to
     * EXTRA_STRING_LIST_ID.
     */
    private static final String EXTRA_STRING_TITLE_ID = "extra_string_title_id";
    private static final String EXTRA_STRING_LIST_ID = "extra_string_list_id";
    private static final String EXTRA_STRING_LIST = "extra_string_list";
    private static final String EXTRA_COLOR_ID_LIST = "extra_color_id_list";
    private static final String EXTRA_ENABLE_LIST = "extra_enable_list";
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";

    /**
     * Receives the selection, cancel and dismiss callbacks. It is held only in this field, not in
     * the arguments, and every call to it is guarded by a null check.
     */
    private OnSelectItemListener mListener;
    /**
     * Copied from the arguments in onCreateView and passed back with every callback.
     */
    private int mRequestCode;

    /**
     * Builds a dialog whose captions come from a string-array resource. A null title ID leaves the
     * key absent, which onCreateView reads as 0 and so hides the header. A null itemEnables also
     * leaves its key absent, so every item is enabled.
     */
    public static ListDialogFragment newInstance(Integer titleResId, int itemsResId, int[] itemTextColors, boolean[] itemEnables, final int requestCode, OnSelectItemListener listener) {

        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setListener(listener);
        Bundle arguments = new Bundle();
        if (titleResId != null) {
            arguments.putInt(EXTRA_STRING_TITLE_ID, titleResId);
        }
        arguments.putInt(EXTRA_STRING_LIST_ID, itemsResId);
        arguments.putIntArray(EXTRA_COLOR_ID_LIST, itemTextColors);
        if (itemEnables != null) {
            arguments.putBooleanArray(EXTRA_ENABLE_LIST, itemEnables);
        }
        arguments.putInt(EXTRA_REQUEST_CODE, requestCode);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Same as the resource variant, but the captions are passed directly and no list resource ID
     * is stored; onCreateView uses these strings because it reads EXTRA_STRING_LIST first.
     */
    public static ListDialogFragment newInstance(Integer titleResId, String[] itemsList, int[] itemTextColors, boolean[] itemEnables, final int requestCode, OnSelectItemListener listener) {

        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setListener(listener);
        Bundle arguments = new Bundle();
        if (titleResId != null) {
            arguments.putInt(EXTRA_STRING_TITLE_ID, titleResId);
        }
        arguments.putStringArray(EXTRA_STRING_LIST, itemsList);
        arguments.putIntArray(EXTRA_COLOR_ID_LIST, itemTextColors);
        if (itemEnables != null) {
            arguments.putBooleanArray(EXTRA_ENABLE_LIST, itemEnables);
        }
        arguments.putInt(EXTRA_REQUEST_CODE, requestCode);
        fragment.setArguments(arguments);

        return fragment;
    }

    private void setListener(OnSelectItemListener listener) {
        mListener = listener;
    }

    /**
     * Runs on every close, including after the button listeners report onSelectItem or onCancel
     * and then call dismiss(), so a listener always sees onDismiss last.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(mRequestCode);
        }
    }

    /**
     * Reached when the framework cancels the dialog (back press or outside touch, since
     * setCancelable(true)); the cancel button does not come through here, because it reports
     * onCancel itself and then dismisses.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel(mRequestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LocaleUtils.refreshLocale(getActivity());

        mRequestCode = getArguments().getInt(EXTRA_REQUEST_CODE);

        View view = inflater.inflate(R.layout.openrec_fragment_list_dialog, container, false);
        //タイトル
        TextView header = (TextView) view.findViewById(R.id.list_dialog_title);

        String titleString = null;
        // 0 is the default for a missing key, so both a null title in newInstance and an explicit
        // 0 hide the header.
        int titleResId = getArguments().getInt(EXTRA_STRING_TITLE_ID, 0);
        if (titleResId != 0) {
            titleString = view.getResources().getString(titleResId);
        }
        if (titleString == null) {
            header.setVisibility(View.GONE);
        } else {
            header.setText(titleString);
        }

        LinearLayout parent = (LinearLayout) view.findViewById(R.id.list_dialog_item_layout);
        String[] arrayStringList = getArguments().getStringArray(EXTRA_STRING_LIST);
        if (arrayStringList == null) {
            int listId = getArguments().getInt(EXTRA_STRING_LIST_ID);
            arrayStringList = parent.getResources().getStringArray(listId);
        }

        if (arrayStringList != null) {
            //項目の使用が無効な場合の除外処理

            //有効無効フラグをチェック
            //不足分は有効として扱う
            boolean[] enables = getArguments().getBooleanArray(EXTRA_ENABLE_LIST);

            // Missing flags count as enabled. With 5 captions and flags {true,false,true}, the
            // padded array is {true,false,true,true,true}, so only item 1 is hidden. A longer flag
            // array is kept as is, and its extra entries are never read.
            if (enables == null) {
                enables = new boolean[arrayStringList.length];
                for (int i = 0; i < arrayStringList.length; i++) {
                    enables[i] = true;
                }
            } else if (enables.length < arrayStringList.length) {
                boolean[] tmpEnables = enables;
                enables = new boolean[arrayStringList.length];
                for (int i = 0; i < arrayStringList.length; i++) {
                    if (i < tmpEnables.length) {
                        enables[i] = tmpEnables[i];
                    } else {
                        enables[i] = true;
                    }
                }
            }

            // Items without a supplied color are drawn in black. The colors array holds resolved
            // color values, not resource IDs, because each entry goes straight to setTextColor.
            final int defaultColorId = android.R.color.black;
            final int defaultColor = this.getResources().getColor(defaultColorId);

            int[] colors = getArguments().getIntArray(EXTRA_COLOR_ID_LIST);
            // Padded the same way as the flags: two colors for four captions gives colors[2] =
            // colors[3] = black.
            if (colors == null) {
                colors = new int[arrayStringList.length];
                for (int i = 0; i < arrayStringList.length; i++) {
                    colors[i] = defaultColor;
                }
            } else if (colors.length < arrayStringList.length) {
                int[] tmpColors = colors;
                colors = new int[arrayStringList.length];
                for (int i = 0; i < arrayStringList.length; i++) {
                    if (i < tmpColors.length) {
                        colors[i] = tmpColors[i];
                    } else {
                        colors[i] = defaultColor;
                    }
                }
            }

            // h totals the heights of the buttons actually added and becomes the container's fixed
            // height. For example, 3 enabled items at 48px each give 144px, and all items disabled
            // give 0.
            int h = 0;
            for (int i = 0; i < arrayStringList.length; i++) {
                if (enables[i]) {
                    // The original index i is passed, not the count of visible buttons, so if item
                    // 1 is hidden the second visible button still reports position 2.
                    h += addNewButton(parent, arrayStringList[i], colors[i], i);
                }
            }
            parent.getLayoutParams().height = h;
        }

        //キャンセル
        view.findViewById(R.id.list_dialog_cancel).setOnClickListener(mCancelClickListener);

        return view;
    }

    /**
     * Creates one transparent, centered, full-width button sized from the dimension resources. It
     * tags the button with its position for mButtonClickListener and returns the row height so the
     * caller can size the container.
     */
    private int addNewButton(LinearLayout parent, String caption, int textColor, final int position) {

        int itemHeight;
        int textSize;

        textSize = parent.getResources().getDimensionPixelSize(R.dimen.openrec_list_dialog_item_textsize);
        itemHeight = parent.getResources().getDimensionPixelSize(R.dimen.openrec_list_dialog_item_height);

        Button b = new Button(parent.getContext());
        b.setText(caption);
        // COMPLEX_UNIT_PX is required because getDimensionPixelSize already returns pixels; the
        // default sp unit would scale the size a second time.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setTextColor(textColor);
        b.setTag(position);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        parent.addView(b, lp);
        b.setOnClickListener(mButtonClickListener);

        return itemHeight;
    }

    /**
     * requestFeature must run before the dialog gets its content view, which DialogFragment
     * attaches after this method returns. The transparent window background lets the inflated
     * layout draw its own frame.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        return dialog;
    }

    /**
     * Runs once the dialog's window exists. The width is the shorter screen side minus 20dp on
     * each side, so it stays the same in both orientations. For example, 1080x1920 at density 3
     * gives 1080 - 120 = 960px.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 横幅の調整
        final Dialog dialog = getDialog();
        WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
        DisplayMetrics metric = getResources().getDisplayMetrics();
        int w = metric.widthPixels < metric.heightPixels ? metric.widthPixels : metric.heightPixels;
        windowLayoutParams.width = w - (int) (20 * metric.density * 2);
        dialog.getWindow().setAttributes(windowLayoutParams);
    }

    /**
     * Reads the position tag set in addNewButton and reports the selection before dismiss(), so
     * onSelectItem always comes before onDismiss.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mListener != null) {
                mListener.onSelectItem(mRequestCode, (Integer) v.getTag());
            }
            dismiss();

        }
    };

    /**
     * Reports onCancel itself because dismiss() does not trigger the framework's onCancel;
     * onDismiss still follows through the dismiss() call.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mListener != null) {
                mListener.onCancel(mRequestCode);
            }
            dismiss();
        }
    };

    /**
     * Callbacks keyed by the request code given to newInstance. onDismiss follows every close,
     * whether it came from a selection, the cancel button or a framework cancel.
     */
    public interface OnSelectItemListener {

        void onSelectItem(int requestCode, int position);

        void onCancel(int requestCode);

        void onDismiss(int requestCode);
    }
}
