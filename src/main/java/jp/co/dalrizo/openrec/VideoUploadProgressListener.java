package jp.co.dalrizo.openrec;

/** Hears how the uploads of a video go. */
public interface VideoUploadProgressListener {
    void onVideoWillUpload(String videoId, VideoType type);

    void onVideoUploadProgressed(String videoId, VideoType type, float progress);

    void onVideoFinishedUploading(String videoId, VideoType type, boolean success);
}
