package jp.co.dalrizo.openrec;

import jp.co.dalrizo.openrec.util.CoreUtils;

/** Where a video is uploaded to, with the SDK's type code. */
public enum VideoType {
    OPENREC(CoreUtils.VIDEO_TYPE_OPENREC),
    YOUTUBE(CoreUtils.VIDEO_TYPE_YOUTUBE),
    NICONICO(CoreUtils.VIDEO_TYPE_NICO);

    private final int value;

    VideoType(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }

    /** The type of a code, or null for an unknown code. */
    public static VideoType of(int value) {
        for (VideoType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
