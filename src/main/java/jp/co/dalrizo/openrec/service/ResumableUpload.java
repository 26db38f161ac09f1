/*
 * Uploads a local video file to YouTube through the YouTube Data API client and returns the new
 * video's id. The public upload method wraps uploadInternal, which builds a Video with a privacy
 * status and a snippet (title, optional description, category and tags). It then opens the file as
 * a stream of known length and runs a videos.insert request as a resumable upload. A progress
 * listener forwards each in-progress fraction to CoreUtils, keyed by movieId. Every text field
 * sent passes through getYoutubeEnableString, which escapes angle brackets.
 */
package jp.co.dalrizo.openrec.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.PreferencesUtils;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;
import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

public class ResumableUpload {
    private static final String TAG = "ResumableUpload";
    private static final String VIDEO_FILE_FORMAT = "video/*";
    private static final String YOUTUBE_GAME_CATEGORY_ID = "20";

    /**
     * Returns the video id, or null if anything throws. An IOException also clears the YouTube
     * data saved in preferences. Other exceptions, such as a null gameTitle failing in
     * getYoutubeEnableString, are only logged.
     */
    public static String upload(YouTube youtube, String moviePath, String gameTitle, String comment,    String introduce, String[] tags, Context context, String movieId, boolean isPrivateUpload) {
        String videoId = null;
        try {
            videoId = uploadInternal(youtube, moviePath, gameTitle, comment, introduce, tags, movieId, isPrivateUpload);
        } catch (IOException e) {
            LOGE(TAG, "IOException", e);
            PreferencesUtils.clearSharedYoutube(context.getApplicationContext());
        } catch (Exception e) {
            LOGE(TAG, "Exception", e);
        }
        return videoId;
    }

    /**
     * Throws IOException from opening the file or from the request, leaving the reaction to
     * upload.
     */
    private static String uploadInternal(YouTube youtube, String moviePath, String gameTitle,
                                String comment, String introduce, String[] tags, final String movieId, boolean isPrivateUpload) throws IOException {
        // Add extra information to the video before uploading.
        Video videoObjectDefiningMetadata = new Video();

        // Upload as private or public.
        VideoStatus status = new VideoStatus();
        // Any value other than true uploads the video as public.
        if (isPrivateUpload) {
            status.setPrivacyStatus("private");
        } else {
            status.setPrivacyStatus("public");
        }
        videoObjectDefiningMetadata.setStatus(status);

        // Setting extra information to the video before uploading.
        VideoSnippet snippet = new VideoSnippet();
        snippet.setTitle(getYoutubeEnableString(gameTitle));

        String description = null;
        // Joins the two texts with a newline when both are present, so comment "Nice" and
        // introduce "Hi" give "Nice\nHi". If both are empty, no description is set at all.
        if (!TextUtils.isEmpty(comment) && !TextUtils.isEmpty(introduce)) {
            description = comment + "\n" + introduce;
        } else if (!TextUtils.isEmpty(comment)) {
            description = comment;
        } else if (!TextUtils.isEmpty(introduce)) {
            description = introduce;
        }
        if (!TextUtils.isEmpty(description)) {
            snippet.setDescription(getYoutubeEnableString(description));
        }
        snippet.setCategoryId(YOUTUBE_GAME_CATEGORY_ID);

        // Set keywords.
        List<String> tagList = new ArrayList<>();
        tagList.add("ゲーム");
        // The fixed tag always comes first. Each supplied tag is escaped and appended in order,
        // with duplicates kept. A null entry throws inside getYoutubeEnableString.
        if (tags != null && tags.length > 0) {
            for (String tag : tags) {
                tag = getYoutubeEnableString(tag);
                tagList.add(tag);
            }
        }
        snippet.setTags(tagList);

        videoObjectDefiningMetadata.setSnippet(snippet);

        File videoFile = new File(moviePath);
        LOGD(TAG, "You chose " + videoFile + " to upload.");

        BufferedInputStream videoStream = new BufferedInputStream(new FileInputStream(videoFile));
        InputStreamContent mediaContent = new InputStreamContent(VIDEO_FILE_FORMAT, videoStream);
        // The known length lets the uploader's getProgress report a fraction of the whole file.
        mediaContent.setLength(videoFile.length());
        LOGD(TAG, "videoFile.length()=" + videoFile.length());

        // The request encodes the video's metadata and streams the file content.
        final YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);
        // Resumable mode and the listener are set on this uploader before execute, because the
        // uploader reads them when the request runs.
        MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

        // Use resumable upload rather than a single direct request.
        uploader.setDirectUploadEnabled(false);

        // Logs the upload state and reports progress.
        MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                // Only MEDIA_IN_PROGRESS forwards progress; the other states are just logged.
                switch (uploader.getUploadState()) {
                    case INITIATION_STARTED:
                        LOGD(TAG, "Initiation Started");
                        break;
                    case INITIATION_COMPLETE:
                        LOGD(TAG, "Initiation Completed");
                        break;
                    case MEDIA_IN_PROGRESS:
                        LOGD(TAG, "Upload in progress");
                        // getProgress gives the sent share of the length set above, from 0.0 to
                        // 1.0. The value is passed on unscaled, so halfway arrives at CoreUtils as
                        // 0.5.
                        float percent = (float) uploader.getProgress();
                        LOGD(TAG, "Upload percentage: " + percent);
                        CoreUtils.onVideoUploadProgressed(movieId, CoreUtils.VIDEO_TYPE_YOUTUBE, percent);
                        break;
                    case MEDIA_COMPLETE:
                    case NOT_STARTED:
                        LOGD(TAG, "Upload Not Started!");
                        break;
                }

            }
        };
        uploader.setProgressListener(progressListener);

        // Run the upload request. The file is closed also when the request fails before its body
        // has been read to the end.
        Video returnedVideo;
        try {
            returnedVideo = videoInsert.execute();
        } finally {
            videoStream.close();
        }

        LOGD(TAG, "Video upload completed");
        // The returned Video carries the id YouTube assigned, and upload hands this id back to its
        // caller.
        String videoId = returnedVideo.getId();
        LOGD(TAG, String.format("videoId = [%s]", videoId));

        return videoId;
    }


    // Escapes angle brackets in text sent to YouTube.
    private static String getYoutubeEnableString(String checkString) {
        // replaceAll takes a regex, but "<" and ">" are not special in it, so they match
        // literally. "a<b>" becomes "a&lt;b&gt;".
        String returnString = checkString.replaceAll("<", "&lt;");
        // Applied to titles, descriptions and tags alike; text without brackets comes back
        // unchanged.
        returnString = returnString.replaceAll(">", "&gt;");
        return returnString;
    }
}
