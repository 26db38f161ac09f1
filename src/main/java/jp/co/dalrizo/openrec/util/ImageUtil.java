/*
 * Decodes image files into bitmaps scaled to fit a size, rotates them by their EXIF orientation
 * and saves them back as PNG. getBitmapSize reads only the dimensions. The path-based
 * createResizedBitmap variants use those dimensions to pick a sample size and an exact target. The
 * Bitmap variant does the final scaling. convertRotateImage chains orientation lookup, resize,
 * rotation and save, recycling each intermediate bitmap once it is no longer needed.
 */
package jp.co.dalrizo.openrec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	private static final String TAG = ImageUtil.class.getName();

	/**
	 * スケール値を取得する
	 * @param sw
	 * @param sh
	 * @param dw
	 * @param dh
	 * @return
	 */
	public static float getMatchScale(float sw, float sh, float dw, float dh) {
		// d_aspect holds the destination ratio and s_aspect the source ratio; the result fits the
		// source inside the destination. Example: source 400x200 into 100x100 gives 1 < 2, so
		// scale = 100/400 = 0.25.
		float d_aspect = dw / dh;
		float s_aspect = sw / sh;
		float scale = 0;
		if ( d_aspect > s_aspect ) {
			scale = dh / sh;
		} else {
			scale = dw / sw;
		}
		return scale;
	}

	public static void recycle(Bitmap src) {
		if (src != null && src.isRecycled() == false) {
			src.recycle();
		}
	}

	/**
	 * Callers pass an input and its result, so that a result which is the same object as its input
	 * is not recycled.
	 */
	public static void recycle(Bitmap src1, Bitmap src2) {
		if ( src1 != null ) {
			if ( src2 == null || src1.hashCode() != src2.hashCode() ) {
				recycle(src1);
			}
		}
	}

	/**
	 * With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and returns no
	 * bitmap. An unreadable file leaves a zero or negative size, which every caller rejects.
	 */
	public static Point getBitmapSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		createBitmap(path, opts);
		return new Point(opts.outWidth, opts.outHeight);
	}

	/**
	 * Bitmap生成
	 * @param path
	 * @param opt
	 * @return
	 */
	public static Bitmap createBitmap(String path, BitmapFactory.Options opt) {
    	// opt may be null for a full-size decode. Returns null when the file cannot be opened or
    	// decoded.
    	Bitmap bmp = null;
    	InputStream is = null;
		try {
			is = new FileInputStream(new File(path));
			bmp = BitmapFactory.decodeStream(is, null, opt);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, e);
				}
			}
		}
		return bmp;
	}

	/**
	 * リサイズBitmap生成<br>
	 * (limitSize値にファイルのサイズをリサイズする　拡大はしない)
	 * @param path
	 * @param limitSize
	 * @return
	 */
	public static Bitmap createResizedBitmap(String path, int limitSize) {
		// Fits the image inside a limitSize square and never enlarges it. Example: 4000x3000 with
		// limit 1000 gives scale 0.25 and 1000x750. 800x600 gets scale 1.25, which is capped to 1,
		// so it stays 800x600. Truncation can reach 0: 5000x2 gives a height of 0, and the next
		// call then returns null.
		Bitmap ret = null;
		Point size = getBitmapSize(path);
		if ( size != null && size.x > 0 && size.y > 0 && limitSize > 0 ) {
			float scale = getMatchScale(size.x, size.y, limitSize, limitSize);
			if (scale > 1) {
				scale = 1;
			}
			int outX = (int)(size.x * scale);
			int outY = (int)(size.y * scale);
			ret = createResizedBitmap(path, outX, outY);
		}
		return ret;
	}

	/**
	 * リサイズBitmap生成<br>
	 * @param path
	 * @param dstWidth リサイズする横幅
	 * @param dstHeight リサイズする縦幅
	 * @return
	 */
	public static Bitmap createResizedBitmap(String path, int dstWidth, int dstHeight) {
		Bitmap bmp = null;
		Point size = getBitmapSize(path);
		if ( size != null && size.x > 0 && size.y > 0 && dstWidth > 0 && dstHeight > 0 ) {
			if ( size.x == dstWidth && size.y == dstHeight ) {
				bmp = createBitmap(path, null);
			} else {
				// Ratios are rounded down and the smaller one is used, so the subsampled decode is
				// no smaller than the target in either axis. Example: 4000x3000 to 1000x750 gives
				// 4 and 4, so the decode is sampled by 4 before exact scaling. Enlarging gives
				// ratios of 0, hence the floor of 1.
				int widthScale = size.x / dstWidth;
				int heightScale = size.y / dstHeight;
				int scale = Math.min(widthScale, heightScale);
				if ( scale <= 0 ) {
					scale = 1;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				Bitmap bmp0 = createBitmap(path, options);
				if ( bmp0 != null ) {
					bmp = createResizedBitmap(bmp0, dstWidth, dstHeight);
					// The subsampled bitmap is freed unless createScaledBitmap returned that same
					// object.
					recycle(bmp0, bmp);
				}
			}
		}
		return bmp;
	}


	/**
	 * Scales with filtering and returns null if scaling throws. The source bitmap is not recycled
	 * here; the caller still owns it.
	 */
	public static Bitmap createResizedBitmap(Bitmap orgBmp, int dstWidth, int dstHeight) {
		Bitmap ret = null;
		try {
			ret = Bitmap.createScaledBitmap(orgBmp, dstWidth, dstHeight, true);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		}
		return ret;
	}

	/**
	 * createBitmap sizes the result to the rotated bounds, so 90 turns 1000x750 into 750x1000.
	 * Returns null on any exception.
	 */
	public static Bitmap createRotateBitmap(Bitmap orgBmp, int degree) {
		Bitmap ret = null;
		try {
		    Matrix matrix = new Matrix();
			matrix.postRotate(degree);

		   //元画像の幅と高さを取得
		   int w = orgBmp.getWidth();
		   int h = orgBmp.getHeight();

		   ret = Bitmap.createBitmap(orgBmp, 0, 0, w, h, matrix, true);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		}
		return ret;
	}

	/**
	 * Any existing file at path is deleted before writing. PNG is lossless, so the quality of 100
	 * has no effect.
	 */
	public static boolean saveBitmap(Bitmap bmp, String path) {
		boolean ret = true;
		FileOutputStream fos = null;
		try {
			FileUtils.removeFiles(path);
			File f = new File(path);
			fos = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				LogUtils.LOGE(TAG, e);
			}
		}
		return ret;
	}

	/**
	 * Only images whose EXIF orientation is a rotation are rewritten. Each is decoded within
	 * limitSize, rotated by that angle and saved as PNG over the same path. srcBmp is freed right
	 * after rotation, and destBmp after saving.
	 */
	public static void convertRotateImage(String path, int limitSize) {
		int degree = ImageUtil.getExifOrientation(path);
		if ( degree != 0 ) {
			Bitmap srcBmp = ImageUtil.createResizedBitmap(path, limitSize);
			if (srcBmp != null) {
				Bitmap destBmp = ImageUtil.createRotateBitmap(srcBmp, degree);
				ImageUtil.recycle(srcBmp, destBmp);
				if (destBmp != null) {
					ImageUtil.saveBitmap(destBmp, path);
					ImageUtil.recycle(destBmp);
				}
			}
		}
	}

	/**
	 * 画像の回転角度を取得
	 * @param filepath
	 * @return
	 */
	public static int getExifOrientation(String filepath) {
	    // A missing tag, an unreadable file or any orientation other than the three rotations,
	    // flips included, gives 0.
	    int degree = 0;
	    ExifInterface exif = null;
	    try {
	        exif = new ExifInterface(filepath);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    if (exif != null) {
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	        if (orientation != -1) {
	            switch(orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                degree = 90;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                degree = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                degree = 270;
	                break;
	            }
	        }
	    }
	    return degree;
	}
}
