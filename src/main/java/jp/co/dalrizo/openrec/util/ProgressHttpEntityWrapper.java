/*
 * Wraps an HTTP entity so that writing its body reports upload progress. writeTo places the output
 * stream inside a counting filter. The filter passes each chunk on, then calls the callback with
 * the percentage written so far, on whichever thread is doing the write.
 */
package jp.co.dalrizo.openrec.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntityWrapper extends HttpEntityWrapper {
    
    private final ProgressCallback progressCallback;
    
    public ProgressHttpEntityWrapper(final HttpEntity wrapped,
            final ProgressCallback progressCallback) {
        super(wrapped);
        this.progressCallback = progressCallback;
    }
    
    @Override
    public void writeTo(OutputStream output) throws IOException {
        // An already wrapped stream is used as is, so bytes are not counted twice.
        if (!(output instanceof ProgressFilterOutputStream)) {
        	output = new ProgressFilterOutputStream(
        			output, progressCallback, getContentLength());
        }
        wrappedEntity.writeTo(output);
    }
    
    static class ProgressFilterOutputStream extends FilterOutputStream {
        private final ProgressCallback progressCallback;
        /**
         * Running byte count; totalBytes is the entity's content length taken at wrap time.
         */
        private long transferred;
        private long totalBytes;
        
        ProgressFilterOutputStream(final OutputStream out,
                final ProgressCallback progressCallback, long total) {
            super(out);
            this.progressCallback = progressCallback;
            this.transferred = 0;
            this.totalBytes = total;
        }
        
        @Override
        public void write(final byte[] buffer, final int offset, final int length)
                throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            progressCallback.progress(getCurrentProgress());
        }
        
        @Override
        public void write(final int oneByte) throws IOException {
            out.write(oneByte);
            transferred++;
            progressCallback.progress(getCurrentProgress());
        }
        
        private float getCurrentProgress() {
            // Percentage as a float; for example, 512 of 2048 bytes gives 25.0. A content length
            // of zero makes the float division yield Infinity or NaN instead of throwing.
            return ((float) transferred / totalBytes) * 100;
        }
    }

    public interface ProgressCallback {
        public void progress(float progress);
    }
}
