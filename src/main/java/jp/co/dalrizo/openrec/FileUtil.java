package jp.co.dalrizo.openrec;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** File helpers of the recorder. */
public final class FileUtil {

    private FileUtil() {
    }

    /** The whole file as text in the given charset, or null if it can't be read. */
    public static String readText(String path, String charset) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(charset);
        } catch (IOException e) {
            return null;
        }
    }
}
