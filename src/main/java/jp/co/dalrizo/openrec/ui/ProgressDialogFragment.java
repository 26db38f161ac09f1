/*
 * Shows a non-cancelable dialog with an optional title, plus a message added as a TextView to the
 * inflated layout. newInstance keeps both strings in the fragment arguments, so they survive
 * recreation, and onCreateDialog reads them back.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * 処理中を表示するダイアログ (BACKキーは呼び出し元が扱う)
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public ProgressDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Neither the back key nor an outside touch closes the dialog; the caller must dismiss it.
        setCancelable(false);
        Dialog dialog = new Dialog(getActivity(), R.style.OpenrecOpenrecProgressDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.openrec_progress_dialog, null);
        Bundle args = getArguments();
        String title = (args != null) ? args.getString(ARG_TITLE) : null;
        String message = (args != null) ? args.getString(ARG_MESSAGE) : null;
        if (title != null) {
            dialog.setTitle(title);
        }
        // The message appears only when the layout's root is a ViewGroup, and it is appended after
        // that root's existing children.
        if (message != null && view instanceof ViewGroup) {
            TextView text = new TextView(getActivity());
            text.setText(message);
            ((ViewGroup) view).addView(text);
        }
        dialog.setContentView(view);
        return dialog;
    }
}
