/*
 * Reports debug mode by reading the integer resource named debug_flag and treating exactly 1 as
 * true, any other value as false.
 */
package jp.jalbevia.common.android.data;

import jp.jalbevia.common.android.util.ResourceUtil;

/**
 * 環境依存のデータを集めたクラス
 */
public class EnvironmentData {
    public static boolean isDebug() {
        return ResourceUtil.getInteger("debug_flag") == 1;
    }
}
