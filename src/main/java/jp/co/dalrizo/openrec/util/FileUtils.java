/*
 * Static helpers that copy bytes between raw resources, content URIs, files and streams, hash a
 * file's contents, delete a path and look up app resources by name. The copy helpers run
 * read/write loops over fixed buffers. copyFileFromContentProvider hands its streams to
 * copyStream. Most methods catch their own exceptions and report failure only by a false, null or
 * zero result, or by logging. md5 and copyStream let exceptions reach the caller.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

	private static final String TAG = FileUtils.class.getName();
	private static final int COPY_FILE_BUFFER_SIZE = 0x1000;

	public FileUtils() {
	}

	/**
	 * IO errors are only printed, so the caller gets no failure signal. The streams are closed in
	 * separate try blocks, so a failure closing one still closes the other.
	 */
	public static void copyRawFile(Context context, int assetId, String destPath) {
		OutputStream fo = null;
		InputStream is = null;
		try {
			fo = new FileOutputStream(new File(destPath));
			is = context.getResources().openRawResource(assetId);
			byte buf[] = new byte[1024];
			int len;
			while((len = is.read(buf)) > 0) {
				fo.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Feeds the whole file through the digest in 4096-byte chunks and returns lowercase hex with
	 * two digits per byte, so an MD5 result is 32 characters.
	 */
	public static String md5(String filepath) throws Exception {
		String ret = "";
		InputStream is = null;
		try {
			is = new FileInputStream(filepath);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buff = new byte[COPY_FILE_BUFFER_SIZE];
			for (int len; (len = is.read(buff, 0, buff.length)) >= 0;) {
				md.update(buff, 0, len);
			}
			byte[] bytes = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// %02x on a byte prints its unsigned value: 0x0a gives 0a and -1 gives ff.
				sb.append(String.format("%02x", b));
			}
			ret = sb.toString();
		} catch (IOException e) {
			LogUtils.LOGE(TAG, e);
			throw e;
		} catch (NoSuchAlgorithmException e) {
			LogUtils.LOGE(TAG, e);
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * ContentProviderから実ファイルにコピーする
	 * @param context
	 * @param uri
	 * @param destPath
	 * @return
	 */
	public static String copyFileFromContentProvider(Context context, Uri uri, String destPath) {
		// Returns destPath once the whole stream is copied and closed, and null on any exception,
		// including a null stream from the resolver failing inside copyStream.
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			os =  new BufferedOutputStream(new FileOutputStream(destPath));
			copyStream(is, os);
			// Closing the buffered stream flushes its last bytes to the file. Nulling os keeps the
			// catch block from closing it again.
			os.close();
			os = null;
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
			if( os != null ){
				try {
					os.close();
				} catch (Exception e1) {
					LogUtils.LOGE(TAG, e1);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {
					LogUtils.LOGE(TAG, e1);
				}
			}
			destPath = null;
		}
		return destPath;
	}
	
	/**
	 * Returns true only when every byte is copied and both streams close without error; any
	 * IOException leaves it false.
	 */
	public static boolean copyFile(File iFile, File oFile) {
		boolean result = false;

		InputStream is = null;
		OutputStream os = null;

		try {
			is = new FileInputStream(iFile);
			os = new FileOutputStream(oFile);
			byte buf[] = new byte[1024];
			int len;
			while((len = is.read(buf)) >= 0) {
				os.write(buf, 0, len);
			}
			os.close();
			os = null;
			is.close();
			is = null;
			result = true;
		} catch (IOException e) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, e);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, e);
				}
			}
		}

		return result;

	}

	/**
	 * Copies until read returns 0 or -1 and returns the bytes written. Neither stream is closed,
	 * so the caller keeps ownership of both.
	 */
	public static int copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[COPY_FILE_BUFFER_SIZE];
		int len, totalRead = 0;
		while ((len = is.read(buffer)) > 0) {
		    os.write(buffer, 0, len);
		    totalRead += len;
		}
		return totalRead;

	}

	/**
	 * Null or empty paths are ignored. File.delete removes one file or an empty directory only,
	 * and a failure is just logged.
	 */
	public static void removeFiles(String path) {
		LogUtils.LOGD(TAG, "removeFiles:path=" + path);
		if(TextUtils.isEmpty(path) == false) {
			File f = new File(path);
			if(f.delete() == false) {
				LogUtils.LOGD(TAG, "file delete error : " + path);
			}
		}
	}

	/**
	 * drawable,layoutなどのリソースの存在確認
	 * @param con
	 * @param resName
	 * @param deftype drawable,layoutなど
	 * @return
	 */
	public static boolean isResourceExists(Context con, String resName, String deftype) {
		// getIdentifier returns 0 when the app package has no resource of that name and type, so
		// any nonzero id means it exists. An exception also yields false.
		boolean exist = false;
		try {
			int res = con.getResources().getIdentifier(resName, deftype, con.getPackageName());
			exist = ( res != 0 );
		} catch (Exception e ) {
			e.printStackTrace();
		}
		return exist;
	}

	public static int getResourceId(Context context, String resName , String deftype){
		int id = 0;
		try{
			id = context.getResources().getIdentifier(resName,deftype, context.getPackageName());
		}catch(Exception e){
			LogUtils.LOGE(TAG, e);
		}
		return id;
	}
	
	/**
	 * Returns null when no drawable has that name or loading it throws.
	 */
	public static Drawable getDrawable(Context context ,String resName){
		Drawable d = null ;
		try{
			int res = context.getResources().getIdentifier(resName,"drawable", context.getPackageName());
			if(res == 0 ){
				d = null;
			}else{
				d = context.getResources().getDrawable(res);
			}
		}catch(Exception e){
			LogUtils.LOGE(TAG, e);
		}
		return d;
	}
	
	/**
	 * Returns the drawable's id, where 0 means nothing was set. The view must exist under parent
	 * and be an ImageView, since the find and cast are unguarded.
	 */
	public static int setImageDrawable(Context con, View parent ,int viewid , String drawableResName ){
		int res = getResourceId(con, drawableResName, "drawable");
		if( res != 0 ){
			ImageView view = (ImageView)parent.findViewById(viewid );
			view.setImageDrawable(con.getResources().getDrawable(res));
		}
		return res;
	}
}
