package jp.co.dalrizo.openrec;

/**
 * Receives each face camera frame: NV21 data (the buffer is reused after the call), the view's
 * position on screen and the preview size.
 */
public interface FaceCameraCallback {
    void onFaceCameraCallback(byte[] data, int x, int y, int width, int height);
}
