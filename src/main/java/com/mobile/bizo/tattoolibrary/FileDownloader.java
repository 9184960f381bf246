/*
 * Downloads a URI through a URLConnection into a file, writing it chunk by chunk and letting an
 * optional callback cancel after any chunk. download is downloadWithCancel with no callback. On
 * any failure, cancellation included, the partly written file is deleted and the exception
 * propagates to the caller.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

    public static File download(Context ctx, Uri uri, File dest) throws IOException {
        return downloadWithCancel(ctx, uri, dest, null);
    }

    /**
     * When dest is a directory, the file is named after the URI's last path segment, so a URI
     * ending in "/img/b.png" is saved as dest/b.png.
     */
    public static File downloadWithCancel(Context ctx, Uri uri, File dest, CancelCallback callback) throws IOException {
        File target = dest;
        if (dest.isDirectory()) {
            target = new File(dest, uri.getLastPathSegment());
        }

        InputStream input = null;
        OutputStream output = null;
        boolean success = false;
        try {
            URL url = new URL(uri.toString());
            URLConnection connection = url.openConnection();
            // Connecting and each read give up after 5 seconds of waiting, and the resulting
            // exception runs the same cleanup.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(target);

            // 10 KiB buffer; progress is the running count of bytes written, held in an int.
            byte data[] = new byte[1024 * 10];
            int count;
            int progress = 0;
            while ((count = input.read(data)) != -1) {
                progress += count;
                output.write(data, 0, count);
                // Ask the callback whether the download should be cancelled
                if (callback != null && callback.cancel(uri, dest, progress)) {
                    // Throwing instead of returning leaves success false, so the finally block
                    // deletes the partial file.
                    throw new IOException("Downloading cancelled");
                }
            }

            output.flush();

            // Set only after the flush, so a failure in the last write or the flush still deletes
            // the file.
            success = true;
            return target;
        } finally {
            // Close failures are swallowed so they cannot replace the original exception or the
            // returned file.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable e) {
                }
            }
            // remove the partially written file on failure
            if (!success) {
                target.delete();
            }
        }
    }

    public interface CancelCallback {

        /**
         * Called after each downloaded chunk
         *
         * @param uri    source uri
         * @param dest   destination passed to the download
         * @param downloadedSize how many bytes were downloaded so far
         * @return whether the download should be cancelled
         */
        boolean cancel(Uri uri, File dest, int downloadedSize);
    }
}
