/*
 * Non-cancelable dialog fragment that shows a message with one or two buttons and reports the
 * click, with its request code, to a listener. newInstance stores the message, request code,
 * single-button flag and needHandle flag in the arguments, and onCreateView and the click handlers
 * read them back from there. The listener comes from setListener or, when none is set and
 * needHandle is false, from the host activity in onAttach. With needHandle true the buttons only
 * dismiss the dialog and report nothing.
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
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LocaleUtils;

/**
 * AlertDialogフラグメント
 */
public class AlertDialogFragment extends DialogFragment {

	// 外部へのinterface定義
	public interface OnButtonClickListener {
		void onPositiveClick(int requestCode);
		void onNegativeClick(int requestCode);
	}

	private static final String EXTRA_REQUEST_CODE   = "extra_request_code";
	private static final String EXTRA_TEXT           = "extra_text";
	private static final String EXTRA_SINGLE_BUTTON  = "extra_single_button";
	/**
	 * The key text differs from the constant's name; the value stored under it is the needHandle
	 * flag.
	 */
	private static final String EXTRA_NEED_HANDLE    = "extra_single_is_ongame";

	/**
	 * Not kept in the arguments, so a fragment recreated by the system starts with null here and
	 * onAttach takes the host activity instead.
	 */
	private OnButtonClickListener	mListener;

	/**
	 * 新しくインスタンスを生成する
	 * @param message メッセージ
	 * @param requestCode リクエストコード
	 * @param isSingleButton ボタン表示を一つにするかどうかのフラグ
	 * @param needHandle AlertのHandlingが必要かどうかのフラグ
	 * @return Alert Dialog
	 */
	public static AlertDialogFragment newInstance(String message, int requestCode, boolean isSingleButton, boolean needHandle) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TEXT, message);
		bundle.putInt(EXTRA_REQUEST_CODE, requestCode);
		bundle.putBoolean(EXTRA_SINGLE_BUTTON, isSingleButton);
		bundle.putBoolean(EXTRA_NEED_HANDLE, needHandle);
		// Values go into the arguments bundle so they are still there when the fragment is
		// recreated.
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * ボタンクリックイベントのリスナを登録する
	 * @param listener ボタンクリックリスナ
	 */
	public void setListener(OnButtonClickListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LocaleUtils.refreshLocale(getActivity());
		Bundle bundle = getArguments();

		boolean isSingleButton = bundle.getBoolean(EXTRA_SINGLE_BUTTON, false);

		// LayoutのInflate
		int layoutId = isSingleButton ? R.layout.openrec_fragment_alert_dialog_singlebutton : R.layout.openrec_fragment_alert_dialog;
		// Inflated without attaching; the dialog adds the returned view itself.
		View view = inflater.inflate(layoutId, container, false);

		// 縮小倍率の設定
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// On displays that ActivityRotationUtil counts as minimal, the whole content is scaled
		// down by its factor.
		if(ActivityRotationUtil.isMinimumDisplay(metrics)) {
			float minimumScale = ActivityRotationUtil.getMinimumScale(metrics);
			view.setScaleX(minimumScale);
			view.setScaleY(minimumScale);
		}

		// 文言設定
		String text = bundle.getString(EXTRA_TEXT);
		((TextView)view.findViewById(R.id.alert_dialog_message)).setText(text);

		view.findViewById(R.id.alert_dialog_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = getArguments();
				int requestCode = bundle.getInt(EXTRA_REQUEST_CODE);
				boolean needHandle = bundle.getBoolean(EXTRA_NEED_HANDLE, false);
				// The dialog closes before the callback. With needHandle true no callback is made,
				// and mListener may be null then, because onAttach skips it.
				dismiss();
				if ( !needHandle ) {
					mListener.onPositiveClick(requestCode);
				}
			}
		});

		// Only the two-button layout is wired for a no button; the single-button layout gets the
		// yes handler only.
		if(!isSingleButton) {
			view.findViewById(R.id.alert_dialog_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = getArguments();
					int requestCode = bundle.getInt(EXTRA_REQUEST_CODE);
					boolean needHandle = bundle.getBoolean(EXTRA_NEED_HANDLE, false);
					dismiss();
					if ( !needHandle ) {
						mListener.onNegativeClick(requestCode);
					}
				}
			});
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature is called here, before DialogFragment sets the content view, since window
		// features cannot be requested after that.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// キャンセル処理を無効にする
		setCancelable(false);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// ダイアログサイズの調整
		Dialog dialog = getDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// 画面の短辺を基準に幅を決める
	    DisplayMetrics metrics = getResources().getDisplayMetrics(); 
		// Width comes from the shorter screen side minus 20dp on each side. Example: 1080x1920 at
		// density 3 gives 1080 - 120 = 960 pixels; minimal displays keep the full 1080.
		int x = (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
		// 余白がかかる場合はその左右の太さを引く
		if(!ActivityRotationUtil.isMinimumDisplay(metrics)) {
			x -= (int) (20 * metrics.density * 2);
		}
		params.width = x;
		dialog.getWindow().setAttributes(params);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// ActivityにOnButtonClickListenerが実装されているかを確認.
		// 実装されていなければClassCastExceptionをthrowする. 
		if(mListener == null) {
			try {
				Bundle bundle = getArguments();
				boolean needHandle = bundle.getBoolean(EXTRA_NEED_HANDLE, false);
				if(!needHandle) {
					mListener = (OnButtonClickListener) activity;
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
			}
		}

	}

}
