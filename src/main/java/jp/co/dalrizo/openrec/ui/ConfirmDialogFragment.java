/*
 * A dialog fragment that shows one message and a close view. It is not cancelable and has a
 * transparent background, so the close view is the only way out. Tapping close passes the stored
 * request code to the hosting activity's onClose and then dismisses. The message and request code
 * travel in the arguments bundle, so they survive recreation. The host activity must implement
 * OnButtonClickListener or onAttach throws.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.LocaleUtils;

/**
 * Use for show reconfirm dialog.
 *  Usage:Receive onClose event by implements OnButtonClickListener.
 */
public class ConfirmDialogFragment extends DialogFragment {

	private static final String EXTRA_REQUEST_CODE = "extra_request_code";
	private static final String EXTRA_MESSAGE      = "extra_message";

	/**
	 * Packs the message and request code into the arguments, which onCreateView and the close
	 * handler read back.
	 */
	public static ConfirmDialogFragment newInstance(String message, int requestCode) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_MESSAGE, message);
		args.putInt(EXTRA_REQUEST_CODE, requestCode);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Set in onAttach from the hosting activity; the close handler calls it.
	 */
	private OnButtonClickListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Refreshes the locale before inflating, so the layout's own strings match the current
	    // language.
	    LocaleUtils.refreshLocale(getActivity());
		View view = inflater.inflate(R.layout.openrec_fragment_confirm_dialog, container, false);

		final TextView tv = (TextView) view.findViewById(R.id.confirm_dialog_message);
		final String message = getArguments().getString(EXTRA_MESSAGE);
		tv.setText(message);

		final View close = view.findViewById(R.id.confirm_dialog_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int requestCode = getArguments().getInt(EXTRA_REQUEST_CODE);
				// The listener runs before dismiss. The activity host here finishes in onClose, so
				// the dialog goes with it.
				mListener.onClose(requestCode);
				dismiss();
			}
		});

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back presses and outside touches do not close the dialog, so onClose is the only exit.
		setCancelable(false);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		WindowManager.LayoutParams lpl = dialog.getWindow().getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The width is the shorter screen side minus a 20dp margin on each side. For example, 1080
		// pixels at density 3 gives 1080 - 120 = 960 pixels.
		int width = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		lpl.width = width - (int)(20 * dm.density * 2);
		dialog.getWindow().setAttributes(lpl);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting the host fails with a clearer message naming the activity when it does not
			// implement the listener.
			mListener = (OnButtonClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnButtonClickListener");
		}
	}

	public interface OnButtonClickListener {
		public void onClose(int requestCode);
	}

}
