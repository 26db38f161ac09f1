/*
 * Lets the user pick a new profile icon. A list dialog offers camera, gallery or cancel. The
 * chosen image is placed in a cache file by a background task, rotated, and then passed to a
 * system crop activity. The crop activity writes a square image file, and that file's path is
 * returned to the caller. Progress is tracked as a status code in the activity's own Intent
 * extras, next to a time stamp that names the working files; both are saved to and restored from
 * the instance-state bundle. Failures to launch another app, or a missing crop output, show an
 * error dialog, and closing that dialog finishes with RESULT_CANCELED.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.ImageUtil;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.UploadFileUtils;

public class ChangeProfileIconActivity extends Activity
        implements ListDialogFragment.OnSelectItemListener, ConfirmDialogFragment.OnButtonClickListener {

    private static final String TAG = ChangeProfileIconActivity.class.getName();

    /**
     * Selectors for getIconImagePath: IMAGE names the cropped output that is returned, and CACHE
     * names the camera capture or the copied source image.
     */
    private static final int PROFILE_ICON_TYPE_IMAGE = 0;
    private static final int PROFILE_ICON_TYPE_CACHE = 1;

    private static final String PROFILE_ICON_DIR_NAME = "profile";
    /**
     * The %d is filled with the time stamp extra, so each session uses its own file names; a stamp
     * of 42 gives profile_icon_image_42.png.
     */
    private static final String PROFILE_ICON_FILE_NAME = "profile_icon_image_%d.png";
    private static final String PROFILE_ICON_CACHE_FILE_NAME = "profile_icon_cache_image_%d.png";

    private static final String PARAM_TIME_STAMP = "time_stamp";
    private static final String ACTIVITY_STATUS_KEY = "state";

    /**
     * Status values are stored under ACTIVITY_STATUS_KEY in the Intent. SHOW_DIALOG means a dialog
     * is up, SHOW_EXTERNAL means another app was launched for a result, and FINISH means
     * finish(int, Intent) has already run.
     */
    private static final int ACTIVITY_STATUS_NONE = 0;
    private static final int ACTIVITY_STATUS_SHOW_DIALOG = 1;
    private static final int ACTIVITY_STATUS_SHOW_EXTERNAL = 2;
    private static final int ACTIVITY_STATUS_FINISH = 3;

    private static final int REQUEST_START_GALLERY = 0;
    private static final int REQUEST_START_CAMERA = 1;
    private static final int REQUEST_START_TRIM = 2;

    public static final String RESULT_EXTRA_ICON_DELETE_KEY = "delete";
    public static final String RESULT_EXTRA_ICON_DATA_KEY = "data";

    /**
     * Set when the posted crop retry also throws, so that a later non-OK trim result shows the
     * crop error instead of cancelling.
     */
    private boolean mFailedStartCrop = false;

    private Handler mHandler = null;
    /**
     * A pending crop-launch retry. onActivityResult posts it, instead of cancelling, if it is
     * still set when a trim result is not OK.
     */
    private Runnable mWaitRunnable = null;

    /**
     * Starts this activity for a result and seeds the time stamp extra with the current time, so
     * the working file names are unique to this launch.
     */
    public static void startActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ChangeProfileIconActivity.class);
        long stamp = System.currentTimeMillis();
        intent.putExtra(PARAM_TIME_STAMP, stamp);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Language
        LocaleUtils.refreshLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityRotationUtil.setRotation(this);
        mHandler = new Handler();
        setContentView(R.layout.openrec_activity_change_profile_icon);

        // With no saved state this is a fresh start, so the choice dialog is shown. Otherwise the
        // saved status and stamp are copied back into the Intent.
        if (savedInstanceState == null) {
            // Create
            showSelectTargetDialog();
        } else {
            // Restore
            int status = savedInstanceState.getInt(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE);
            long time_stamp = savedInstanceState.getLong(PARAM_TIME_STAMP, 0);
            Intent intent = getIntent();
            // Every other method reads status and stamp from getIntent(), so they must be restored
            // there. Without this the stamp would read 0 and the file paths would change.
            intent.putExtra(ACTIVITY_STATUS_KEY, status);
            intent.putExtra(PARAM_TIME_STAMP, time_stamp);
            // A dialog that was showing when state was saved is not rebuilt; the activity cancels
            // instead. A SHOW_EXTERNAL state survives, so the pending result can still arrive.
            if (status == ACTIVITY_STATUS_SHOW_DIALOG) {
                finish(RESULT_CANCELED);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Intent intent = getIntent();
        int status = intent.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE);
        long time_stamp = intent.getLongExtra(PARAM_TIME_STAMP, 0);
        outState.putInt(ACTIVITY_STATUS_KEY, status);
        outState.putLong(PARAM_TIME_STAMP, time_stamp);
    }

    private void finish(int resultCode) {
        finish(resultCode, null);
    }

    /**
     * Marks the status FINISH. A second call sees FINISH and only deletes the cache file, without
     * setting a result or calling finish() again, so the result is set once.
     */
    private void finish(int resultCode, Intent data) {
        boolean cancel = false;
        Intent intent = getIntent();
        if (intent != null) {
            int status = intent.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE);
            if (status == ACTIVITY_STATUS_FINISH) {
                cancel = true;
            } else {
                // Update status to finish.
                intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_FINISH);
                setIntent(intent);
            }
        }
        // The cache file is removed in both cases. The cropped IMAGE file is kept, because its
        // path is the result.
        FileUtils.removeFiles(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE, getIntent()));
        if (!cancel) {
            if (data == null) {
                setResult(resultCode);
            } else {
                setResult(resultCode, data);
            }
            finish();
        }
    }

    /**
     * Deletes the cache file on every finish, including direct finish() calls.
     */
    @Override
    public void finish() {
        FileUtils.removeFiles(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE, getIntent()));
        super.finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * checkDialogFinish cancels only while the status is still SHOW_DIALOG. Choosing camera or
     * gallery switches it to SHOW_EXTERNAL through setExternalState, so a later dismissal does not
     * finish the activity.
     */
    private void showSelectTargetDialog() {
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_DIALOG);
        setIntent(intent);

        // Colors apply to the list entries in order; the third entry is the cancel choice at index
        // 2 in onSelectItem and is drawn red.
        int[] colors = {getResources().getColor(R.color.openrec_black), getResources().getColor(R.color.openrec_black), getResources().getColor(android.R.color.holo_red_light)};
        boolean[] enable = {true, true};

        ListDialogFragment ldf = ListDialogFragment.newInstance(R.string.openrec_trimming_target_title,
                R.array.openrec_trimming_target_list, colors, enable, 0, this);
        ldf.show(getFragmentManager(), "dialog");

        mFailedStartCrop = false;
    }

    /**
     * For ListDialogFragment
     */
    @Override
    public void onSelectItem(int requestCode, int which) {
        // Index 0 launches the camera, index 1 the gallery, and index 2 or any other index
        // cancels.
        switch (which) {
            case 0:
                // Camera
                startCamera();
                break;
            case 1:
                // Gallery
                startGallery();
                break;
            case 2:
            default:
                onCancel(requestCode);
                break;
        }
    }

    @Override
    public void onDismiss(int requestCode) {
        checkDialogFinish();
    }

    @Override
    public void onCancel(int requestCode) {
        checkDialogFinish();
    }

    /**
     * Cancels only when there is no Intent or a dialog is still the current state. Dismissals that
     * follow a launch of an external app are ignored.
     */
    private void checkDialogFinish() {
        Intent intent = getIntent();
        if (intent == null || intent.getIntExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_NONE) == ACTIVITY_STATUS_SHOW_DIALOG) {
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Sets SHOW_DIALOG so that closing the error leads to a cancel. Any ConfirmDialogFragment
     * already under the "dialog" tag is removed first, so only one error is shown;
     * commitAllowingStateLoss lets this run from onActivityResult after state may have been saved.
     */
    private void showErrorDialog(int resId) {
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_DIALOG);
        setIntent(intent);
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag("dialog");
        if (f instanceof ConfirmDialogFragment) {
            ((ConfirmDialogFragment) f).dismiss();
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
        }
        ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance(getString(resId), 0);
        cdf.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onClose(int requestCode) {
        // close
        finish(RESULT_CANCELED);
    }

    /********************************************************************************************************
     * For About Result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results are handled the same way. A non-OK result, such as the user
        // backing out, returns to the choice dialog instead of finishing.
        switch (requestCode) {
            case REQUEST_START_GALLERY:
            case REQUEST_START_CAMERA:
                // Select image
                if (resultCode == RESULT_OK) {
                    startTrim(data);
                } else {
                    showSelectTargetDialog();
                }
                break;
            case REQUEST_START_TRIM:
                if (resultCode == RESULT_OK) {
                    returnTrimmingData();
                } else {
                    // Re-execute dialog
                    if (mWaitRunnable != null) {
                        mHandler.post(mWaitRunnable);
                        mWaitRunnable = null;
                    } else if (mFailedStartCrop) {
                        showErrorDialog(R.string.openrec_error_start_crop);
                        mFailedStartCrop = false;
                    } else {
                        finish(RESULT_CANCELED);
                    }
                }
                break;
        }
    }

    /********************************************************************************************************
     * For Select Image.
     */
    private void startCamera() {
        // Remove buffer file.
        Intent intent = getIntent();
        // Deletes both files for the old stamp, then sets a new stamp, so this capture gets fresh
        // names.
        FileUtils.removeFiles(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE, intent));
        FileUtils.removeFiles(getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE, intent));
        intent.putExtra(PARAM_TIME_STAMP, System.currentTimeMillis());

        setExternalState();
        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is told to write straight into the cache path, which is computed after the
        // stamp update.
        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getIconImagePath(this, PROFILE_ICON_TYPE_CACHE, getIntent()))));
        try {
            startActivityForResult(camera_intent, REQUEST_START_CAMERA);

        } catch (Exception e) {
            showErrorDialog(R.string.openrec_error_start_camera);
        }
    }

    private void startGallery() {
        setExternalState();
        Intent gallery_intent = new Intent(Intent.ACTION_PICK);
        gallery_intent.setType("image/*");
        try {
            startActivityForResult(gallery_intent, REQUEST_START_GALLERY);

        } catch (Exception e) {
            showErrorDialog(R.string.openrec_error_start_gallery);
        }
    }

    /**
     * Trimming.
     */
    private void startTrim(Intent data) {
        // The result Intent can be null, for example from some camera apps that write to
        // EXTRA_OUTPUT. In that case the uri stays null and the task uses the cache file as it is.
        String path = getIconImagePath(this, PROFILE_ICON_TYPE_CACHE, getIntent());
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        //getContentResolverを使う場合は別スレッド
        new DownloadSelectFileTask(path, uri).execute();
    }

    /**
     * Runs the content copy and rotation off the main thread while a progress dialog shows, then
     * starts the crop activity or shows a load error on the UI thread.
     */
    private class DownloadSelectFileTask extends AsyncTask<Void, Void, String> {

        private ProgressDialogFragment mProgress = null;
        private Uri mUri;
        private String mPath;

        public DownloadSelectFileTask(String path, Uri uri) {
            mUri = uri;
            mPath = path;
        }

        @Override
        protected String doInBackground(Void... params) {
            // No copy is made when the uri is null or already points to the cache path, which is
            // the camera case. Otherwise the copied file's returned path replaces mPath, and
            // onPostExecute treats null as a load failure.
            if (mUri != null && !mPath.equals(mUri.getPath())) {
                mPath = FileUtils.copyFileFromContentProvider(getApplicationContext(), mUri, mPath);
            }
            ImageUtil.convertRotateImage(mPath, 1000);
            return mPath;
        }

        @Override
        protected void onPreExecute() {
            if (mProgress != null) {
                mProgress.getDialog().dismiss();
            }
            mProgress = ProgressDialogFragment.newInstance(null, "loading");
            mProgress.show(getFragmentManager(), "progress");
        }

        @Override
        protected void onPostExecute(final String outputPath) {
            // Dismissing is wrapped in try/catch, so a failure here is only logged and the result
            // is still handled.
            try {
                mProgress.getDialog().dismiss();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }

            if (outputPath == null) {
                showErrorDialog(R.string.openrec_error_load_image);
            } else {
                startCropApp(outputPath);
            }
        }
    }

    /**
     * Launches the crop action on the source file. It asks for a 1:1 square of size by size
     * pixels, written to the IMAGE path rather than returned inline, because return-data is false.
     */
    private void startCropApp(final String path) {
        setExternalState();

        final int size = getResources().getDimensionPixelSize(R.dimen.openrec_trim_image_size);
        final String output = getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE, getIntent());

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(output)));

        try {
            // Cleared before each launch, so only a failure of this attempt can set it again.
            mFailedStartCrop = false;
            startActivityForResult(intent, REQUEST_START_TRIM);
        } catch (Exception e1) {
            // Re-execute
            mWaitRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                    intent.putExtra("outputX", size);
                    intent.putExtra("outputY", size);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(output)));
                    try {
                        mFailedStartCrop = false;
                        startActivityForResult(intent, REQUEST_START_TRIM);
                    } catch (Exception e) {
                        mFailedStartCrop = true;
                        showErrorDialog(R.string.openrec_error_start_crop);
                    }
                }
            };
            mHandler.post(mWaitRunnable);
            mWaitRunnable = null;
        }
    }

    /**
     * Marks that another app is in front. Dialog dismissals then no longer cancel, and the state
     * is not cancelled when the activity is recreated.
     */
    private void setExternalState() {
        // External Application
        Intent intent = getIntent();
        // External available state.
        intent.putExtra(ACTIVITY_STATUS_KEY, ACTIVITY_STATUS_SHOW_EXTERNAL);
        setIntent(intent);
    }

    /**
     * Success only if the crop app actually wrote the IMAGE file. The result then carries
     * delete=false and the file's absolute path under the data key.
     */
    private void returnTrimmingData() {
        // Check image file.
        Intent result = new Intent();
        String image = getIconImagePath(this, PROFILE_ICON_TYPE_IMAGE, getIntent());
        if ((new File(image)).exists()) {
            result.putExtra(RESULT_EXTRA_ICON_DELETE_KEY, false);
            result.putExtra(RESULT_EXTRA_ICON_DATA_KEY, image);
            finish(RESULT_OK, result);
        } else {
            // Re-execute dialog
            showErrorDialog(R.string.openrec_error_trimming);
        }
    }

    /**
     * Builds the file name from the type and the stamp extra (0 if missing), inside the "profile"
     * output directory, and creates that directory if it is absent. A failed mkdirs is only logged
     * and the path is still returned. With stamp 42 and type CACHE the name is
     * profile_icon_cache_image_42.png. Locale.ENGLISH keeps the digits ASCII under any device
     * locale.
     */
    private static String getIconImagePath(Context context, int type, Intent intent) {
        long time_stamp = intent.getLongExtra(PARAM_TIME_STAMP, 0);
        String fileName;
        switch (type) {
            case PROFILE_ICON_TYPE_IMAGE:
                fileName = String.format(Locale.ENGLISH, PROFILE_ICON_FILE_NAME, time_stamp);
                break;
            case PROFILE_ICON_TYPE_CACHE:
                fileName = String.format(Locale.ENGLISH, PROFILE_ICON_CACHE_FILE_NAME, time_stamp);
                break;
            default:
                // Only the two type constants are accepted; any other value throws.
                throw new IllegalArgumentException("error type:profile icon type:" + type);
        }
        String dir_path = UploadFileUtils.getOutputFilePath(context, PROFILE_ICON_DIR_NAME);
        File outDir = new File(dir_path);
        File outFile = new File(outDir, fileName);
        if (!outDir.exists()) {
            if (!outDir.mkdirs()) {
                LogUtils.LOGD(TAG, "failed mkdirs");
            }
        }
        return outFile.getAbsolutePath();
    }

}
