package com.dalnonex.android.touchtest.taskhandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for the controller client and the script loaders.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the whole stream as text in the given charset. Returns null for a null stream; the
     * stream is not closed.
     */
    public static String toString(InputStream inputStream, String charset) throws IOException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString(charset);
    }
}
