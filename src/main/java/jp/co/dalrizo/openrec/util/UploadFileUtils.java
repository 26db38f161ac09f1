/*
 * Builds local paths for recording output and thumbnail files under an external-storage directory,
 * and uploads movies and thumbnails to S3 through AmazonS3UploadModel. Most path getters read the
 * stored timestamp from PreferencesUtils, append a suffix and resolve it through getOutputDirFile,
 * which creates the directory when needed. A thumbnail upload writes the bitmap to a temporary
 * PNG, sends it to the bucket and key chosen from the upload type, then deletes the file. A movie
 * upload first stores the file's MD5 in the caller's array, then uploads with a Mode matching the
 * type.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.entity.MovieInfo;
import jp.co.dalrizo.openrec.entity.PostCoreData;
import jp.co.dalrizo.openrec.entity.UploadKeyInfo;
import jp.co.dalrizo.openrec.service.AmazonS3UploadModel;
import jp.co.dalrizo.openrec.service.AmazonS3UploadModel.Mode;

public class UploadFileUtils {
	private static final String TAG = UploadFileUtils.class.getName();

	public static final String S3CLIENT_END_POINT = "https://s3-ap-northeast-1.amazonaws.com";

	/**
	 * The S3 endpoint: the string setting openrec_s3_end_point, looked up by name, else S3CLIENT_END_POINT.
	 */
	public static String getS3EndPoint(Context context) {
		// FileUtils.getResourceId returns 0 when no string resource has that name, and the
		// constant endpoint is then used.
		int id = FileUtils.getResourceId(context, "openrec_s3_end_point", "string");
		return id != 0 ? context.getString(id) : S3CLIENT_END_POINT;
	}
	
	/**
	 * Thumbnail types 0 to 3 index THUMBNAIL_PREFS and THUMBNAIL_SIZE, so those types must stay in
	 * that range; movie types 10 to 12 only select an S3 key in getDest and a Mode in getMode.
	 */
	public static final int UPLOAD_TYPE_THUMBNAIL_ORIGINAL 	= 0;
	public static final int UPLOAD_TYPE_THUMBNAIL_BIG 		= 1;
	public static final int UPLOAD_TYPE_THUMBNAIL_MIDDLE 	= 2;
	public static final int UPLOAD_TYPE_THUMBNAIL_SMALL 	= 3;
	public static final int UPLOAD_TYPE_MOVIE_GAME 			= 10;
	public static final int UPLOAD_TYPE_MOVIE_FACE 			= 11;
	public static final int UPLOAD_TYPE_MOVIE_VOICE 		= 12;

	private static final String EXTERNAL_ORIGINAL_DIR_NAME = "OPENREC";
	private static final String PRE_TARGET_APP_DEVICE_FILE_PATH = "/data/data";
	
	/**
	 * Filename prefixes indexed by thumbnail type; the original type has none, so its file is
	 * openrec-appdata.png in the output directory.
	 */
	private static final String[] THUMBNAIL_PREFS = {"","/n_","/m_","/s_"};
	private static final String THUMBNAIL_FILE_NAME_BASE = "openrec-appdata.png";
	
	/**
	 * Width and height per thumbnail type; the original row is unused because that image is saved
	 * unscaled, and the middle width of 0 is replaced by one computed from the aspect ratio.
	 */
	private static final int[][] THUMBNAIL_SIZE = 
		{
		  {0, 0},
		  {608,342},
		  {0,342},
		  {250,140},
		  };
	
	/**
	 * 録画の出力ファイルを削除
	 */
	public static void deleteRecFiles(Context mContext){
		// Removes the facecam and voice files, both the plain and the playing variants, for the
		// currently stored timestamp; the game output is not removed here.
		FileUtils.removeFiles(getFacecamOutputFilePath(mContext));
		FileUtils.removeFiles(getVoiceOutputFilePath(mContext));
		FileUtils.removeFiles(getPlayingFacecamOutputFilePath(mContext));
		FileUtils.removeFiles(getPlayingVoiceOutputFilePath(mContext));
	}
	
	public static String getGameOutputFilePath(Context mContext) {
		// The timestamp is read on every call, so paths only refer to the same recording while the
		// stored timestamp is unchanged.
		String time = PreferencesUtils.getTimestamp(mContext);
		return getGameOutputFilePath(mContext, time);
	}
	
	public static String getFacecamOutputFilePath(Context mContext) {
		String time = PreferencesUtils.getTimestamp(mContext);
		return getFacecamOutputFilePath(mContext, time);
	}
	
	public static String getVoiceOutputFilePath(Context mContext) {
		String time = PreferencesUtils.getTimestamp(mContext);
		return getVoiceOutputFilePath(mContext, time);
	}
	
	public static String getPlayingFacecamOutputFilePath(Context mContext) {
		String time = PreferencesUtils.getTimestamp(mContext);
		return getOutputFilePath(mContext, time + "_playing_facecam.mp4");
	}

	public static String getPlayingVoiceOutputFilePath(Context mContext) {
		String time = PreferencesUtils.getTimestamp(mContext);
		return getOutputFilePath(mContext, time + "_playing_voice.mp4");
	}
	
	/**
	 * For time "1400000000000" this gives <output dir>/1400000000000_game.mp4.
	 */
	public static String getGameOutputFilePath(Context mContext, String time) {
		return getOutputFilePath(mContext, time + "_game.mp4");
	}
	
	public static String getFacecamOutputFilePath(Context mContext, String time) {
		return getOutputFilePath(mContext, time + "_facecam.mp4");
	}
	
	public static String getVoiceOutputFilePath(Context mContext, String time) {
		return getOutputFilePath(mContext, time + "_voice.mp4");
	}
	
	public static String getUploadVideoOutputFilePath(Context mContext, String time) {
		return getOutputFilePath(mContext, time + "_video.mp4");
	}
	
	public static String getUploadSubVideoOutputFilePath(Context mContext, String time) {
		return getOutputFilePath(mContext, time + "_subvideo.mp4");
	}
	
	public static String getDownRateOutputFilePath(Context mContext) {
		String time = PreferencesUtils.getTimestamp(mContext);
		return getOutputFilePath(mContext, time + "_downrate.mp4");
	}
	
	/**
	 * 出力ディレクトリ内の指定ファイル名のパスを返す
	 * @return ファイルパス
	 */
	public static String getOutputFilePath(Context mContext, String name) {
		
		File dir = getOutputDirFile(mContext);
		File file = new File(dir,name);
		
		return file.getAbsolutePath();
	}

	public static String getOutputDirPath(Context mContext) {
		
		File dir = getOutputDirFile(mContext);
		
		return dir.getAbsolutePath() + File.separator;
	}
	
	private static File getOutputDirFile(Context mContext) {

		File dir = null;
		// The stored video path is treated as a file path, and its parent becomes the output
		// directory.
		String pref = PreferencesUtils.getVideoPath(mContext);
		
		if(!TextUtils.isEmpty(pref)){
			// A path under /data/data is moved to external storage, e.g.
			// "/data/data/a.b/files/x.mp4" becomes "<ext>/OPENREC//a.b/files/x.mp4", the double
			// separator collapses, dots turn into underscores giving
			// "<ext>/OPENREC/a_b/files/x_mp4", and the parent "<ext>/OPENREC/a_b/files" is used;
			// the dot replacement covers the whole path, external root included.
			if(pref.startsWith(PRE_TARGET_APP_DEVICE_FILE_PATH)){
				
				String path = Environment.getExternalStorageDirectory() + File.separator + EXTERNAL_ORIGINAL_DIR_NAME + File.separator + pref.substring(PRE_TARGET_APP_DEVICE_FILE_PATH.length());
				path = path.replace(File.separator + File.separator,File.separator);
				path = path.replace(".", "_");
				
				pref = path;
			}
			
			int index = pref.lastIndexOf(File.separator);
			// An index of 0 or less (no separator, or only a leading one) sets no directory, so
			// the default below is used.
			if(index > 0){
				dir = new File(pref.substring(0,index));
			}
		}
		if(null == dir){
			// Default is <ext>/OPENREC/<package name with dots replaced by underscores>.
			dir = new File(Environment.getExternalStorageDirectory(), 
					(EXTERNAL_ORIGINAL_DIR_NAME + File.separator + mContext.getApplicationInfo().packageName).replace(".", "_"));
		}
		if (!dir.exists()) {
			// A failed mkdirs is only logged and the directory is still returned to callers.
			if (dir.mkdirs() == false) {
				LogUtils.LOGD(TAG, "failed make dir");
			}
		}
		return dir;
	}

	public static List<String> getRemoveTargetList(Context mContext) {
		File dir = new File(getOutputDirPath(mContext));
		File[] fileName = dir.listFiles();

		// Matches names whose first character is a digit and in which "mp4" does not appear after
		// that first character, e.g. "1400000000000" matches and "1400_game.mp4" does not.
		String regex = "^[0-9](?!.*mp4)";
		Pattern p = Pattern.compile(regex);
		
		List<String> ret = new ArrayList<String>();
		// listFiles gives null when the directory could not be made or read.
		if (fileName == null) {
			return ret;
		}

		for(File file : fileName){
			String path = file.getName();

			Matcher m =  p.matcher(path);
			if(m.find()){
				// The whole name is parsed as epoch milliseconds and kept when it is older than
				// two hours.
				if (judgeFromUnixTime(Long.parseLong(path))) {
					ret.add(file.getAbsolutePath());
				}
			}
		}
		
		return ret;
	}

	public static boolean judgeFromUnixTime(long unixtime){
		// True when unixtime is more than two hours before now, e.g. at 10:00 the cutoff is 08:00
		// and a time of 07:59 returns true.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, -2);

		return (cal.getTimeInMillis() > unixtime);
	}

	/**
	 * 録画データからハッシュタグを作成する。
	 * 
	 */
	public static String[] getTags(PostCoreData transientData){
		// A single tag, the title; a null title gives an array holding null.
		String[] hashtags = new String[1];
		hashtags[0] = transientData.title;
		
		return hashtags;
	}

	/**
	 * サムネイルファイルをアップロードする
	 */
	public static int uploadThumbnail(
			final Context mContext,
			TransferManager manager,
			UploadKeyInfo uploadKeyInfo,
			int type, 
			Bitmap srcBitmap) {
		// The temporary file is written, uploaded and removed within this call.
		String path = getThumbnailPath(mContext, type);
		boolean createFile = false;

		switch(type){
		case UPLOAD_TYPE_THUMBNAIL_ORIGINAL:
			createFile = createImageFile(srcBitmap, path, 0);
			break;
		case UPLOAD_TYPE_THUMBNAIL_MIDDLE:
			// Middle keeps the aspect ratio at height 342, e.g. a 1280x720 source gives width
			// 1280*342/720 = 608, with integer division truncating.
			final int HEIGHT = THUMBNAIL_SIZE[type][1];
			final int WIDTH = (srcBitmap.getWidth() * HEIGHT) / srcBitmap.getHeight();
			createFile = trimmingImage(srcBitmap, WIDTH, HEIGHT, path,0);
			break;
		default:
			// Big and small are scaled and cropped to fixed sizes, 608x342 and 250x140.
			createFile = trimmingImage(srcBitmap,  THUMBNAIL_SIZE[type][0], THUMBNAIL_SIZE[type][1], path,0);
			break;
		}

		// 0 means no file was written; otherwise the model's result is returned and the file is
		// removed whatever that result is.
		int ret = 0;
		if(createFile){
			ret = uploadThumbnail(mContext, manager, uploadKeyInfo, type, path);
			FileUtils.removeFiles(path);
		}

		return ret;
	}

	/**
	 * 動画ファイルをアップロードする
	 */
	public static int uploadMovie(
			final Context mContext, 
			TransferManager manager,
			MovieInfo movieInfo, 
			int type,
			String path,
			String[] fileHashs) {
		// The movie id comes from movieInfo, which is also passed as the upload key info.
		return uploadMovie(mContext,manager,movieInfo.getMovieId(), movieInfo, type, path, fileHashs);
	}

	/**
	 * 動画ファイルをアップロードする
	 */
	public static int uploadMovie(
			final Context mContext, 
			TransferManager manager,
			String movieId, 
			UploadKeyInfo uploadKeyInfo, 
			int type,
			String path,
			String[] fileHashs) {
		int ret = 0;
		// fileHashs is an output array supplied by the caller; -1 is returned for an empty array,
		// an empty path or a missing file.
		if(fileHashs.length < 1 || TextUtils.isEmpty(path) || !(new File(path).exists())){
			return -1;
		}
		
		try{
			// The MD5 lands in the caller's array before the upload starts; if hashing throws, 0
			// is returned and nothing is uploaded.
			fileHashs[0] = FileUtils.md5(path);
		}catch (Exception e) {
			LogUtils.LOGE(TAG, e);
			return ret;
		}
		
		return uploadMovie(mContext,manager,movieId,uploadKeyInfo,type,path);
	}
	
	public static String getReferId(
			String path) {
		// MD5 of the file, or null when the path is empty, the file is missing or hashing fails.
		String ret = null;
		if(TextUtils.isEmpty(path) || !(new File(path).exists())){
			return null;
		}
		
		try{
			ret = FileUtils.md5(path);
		}catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		}
		return ret;
	}
	
	/**
	 * サムネイルアップロード
	 */
	private static int uploadThumbnail(
			Context context, 
			TransferManager manager,
			UploadKeyInfo uploadKeyInfo, 
			int type, 
			String path) {
		String bucket = getBucket(uploadKeyInfo);
		String dest = getDest(uploadKeyInfo, type);
		
		AmazonS3UploadModel model = new AmazonS3UploadModel();
		int ret = model.uploadThumbnail(context, manager, bucket, path, dest);
		
		LogUtils.LOGD(TAG, "result:"+ ret);
		
		return ret;
	}	
	
	/**
	 * ムービーアップロード
	 */
	private static int uploadMovie(
			Context context, 
			TransferManager manager,
			String movieId,
			UploadKeyInfo uploadKeyInfo, 
			int type, 
			String path) {
		String bucket = getBucket(uploadKeyInfo);
		String dest = getDest(uploadKeyInfo, type);
		// Movie types map to GAME, FACE or VOICE; any other type gets OTHER.
		Mode mode = getMode(type);
		
		AmazonS3UploadModel model = new AmazonS3UploadModel();
		int ret = model.uploadMovie(context, manager, bucket, path, dest, mode, movieId);
		
		LogUtils.LOGD(TAG, "result:"+ ret);
		
		return ret;
	}
	
	/**
	 * S3のバケットネーム取得
	 */
	private static String getBucket(UploadKeyInfo uploadKeyInfo) {
		return uploadKeyInfo.uploadBucket;
	}

	/**
	 * S3の送信先取得
	 */
	private static String getDest(UploadKeyInfo uploadKeyInfo, int type) {
		// Each type has a fixed object name under uploadPath; an unknown type leaves dest null.
		String dest = null;
		switch(type){
		case UPLOAD_TYPE_THUMBNAIL_ORIGINAL:
			dest = uploadKeyInfo.uploadPath + "/thubnail.png";
			break;
		case UPLOAD_TYPE_THUMBNAIL_BIG:
			dest = uploadKeyInfo.uploadPath + "/n_thubnail.png";
			break;
		case UPLOAD_TYPE_THUMBNAIL_MIDDLE:
			dest = uploadKeyInfo.uploadPath + "/m_thubnail.png";
			break;
		case UPLOAD_TYPE_THUMBNAIL_SMALL:
			dest = uploadKeyInfo.uploadPath + "/s_thubnail.png";
			break;
		case UPLOAD_TYPE_MOVIE_GAME:
			dest = uploadKeyInfo.uploadPath + "/game.mp4";
			break;
		case UPLOAD_TYPE_MOVIE_FACE:
			dest = uploadKeyInfo.uploadPath + "/facecam.mp4";
			break;
		case UPLOAD_TYPE_MOVIE_VOICE:
			dest = uploadKeyInfo.uploadPath + "/voice.mp4";
			break;
		}
		if(dest!=null){
			// Collapses the double slash when uploadPath ends with one, e.g. "abc/" + "/game.mp4"
			// becomes "abc/game.mp4"; any other "//" in uploadPath is collapsed too.
			dest = dest.replace("//", "/");
		}
		return dest;
	}
	
	/**
	 * アップロード種別に対応するモード取得
	 */
	private static Mode getMode(int type) {
		Mode mode = Mode.OTHER;
		switch(type){
		case UPLOAD_TYPE_MOVIE_GAME:
			mode = Mode.GAME;
			break;
		case UPLOAD_TYPE_MOVIE_FACE:
			mode = Mode.FACE;
			break;
		case UPLOAD_TYPE_MOVIE_VOICE:
			mode = Mode.VOICE;
			break;
		}
		return mode;
	}
	
	/**
	 * サムネイルimageのパスを取得する
	 */
	public static String getThumbnailPath(Context mContext, int type) {
		String name = THUMBNAIL_PREFS[type] + THUMBNAIL_FILE_NAME_BASE;
		File dir = getOutputDirFile(mContext);
		File file = new File(dir,name);

		return file.getAbsolutePath();
	}

	/**
	 * Bitmapデータを指定パスに指定サイズで画像保存する
	 */
	public static boolean trimmingImage(Bitmap srcBitmap, int trimmingW, int trimmingH, String createUri, int outType) {
		// ThumbnailUtils.extractThumbnail scales and center-crops to the requested size, and
		// createImageFile returns false if that yields null.
		Bitmap saveBitmap = null;

		// 画像を指定サイズにトリミング
		saveBitmap = ThumbnailUtils.extractThumbnail(srcBitmap, trimmingW, trimmingH);

		// 保存する
		return createImageFile(saveBitmap, createUri, outType);
	}

	/**
	 * 画像ファイル作成
	 */
	public static boolean createImageFile(Bitmap image, String imagePath, int outType) {
		// outType 0 writes PNG, any other value JPEG at quality 80; the result is compress's
		// return value, and an exception prints its trace and leaves it false.
		FileOutputStream fout = null;
		boolean ret = false;

		// A null image returns false before any file is opened.
		if (image == null) {
			return false;
		}

		try {
			fout = new FileOutputStream(new File(imagePath));
			if(outType == 0){
				ret = image.compress(Bitmap.CompressFormat.PNG, 100, fout);
			}else{
				ret = image.compress(Bitmap.CompressFormat.JPEG, 80, fout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally, so it is released even when compress throws.
			try {
				if(fout!=null)fout.close();
			} catch (Exception e) {
				LogUtils.LOGE(TAG, e);
			}
		}
		return ret;
	}
	
}
