package com.telnono.free.muslimdailypro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP transfer of one URL into a file. A stopped or failed transfer leaves no file behind.
 */
public final class HttpFetcher {

    /**
     * Hears a transfer: its total size (-1 when the server gives none), the buffer size to read
     * with, and the bytes received after each filled buffer. onProgress returns true to stop.
     */
    public interface DownloadListener {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpFetcher() {
    }

    /**
     * Sends acceptedMimeTypes as the Accept header and refuses a response whose type is one of
     * forbiddenMimeTypes (which may be null). Returns normally also when the listener stopped the
     * transfer; the file is then deleted.
     */
    public static void download(String fromUri, File to, String acceptedMimeTypes, Collection<String> forbiddenMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptedMimeTypes != null && acceptedMimeTypes.length() > 0) {
                connection.setRequestProperty("Accept", acceptedMimeTypes);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && forbiddenMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (forbiddenMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }

            long totalBytes = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            listener.setTotalBytes(totalBytes);
            byte[] buffer = new byte[listener.getBufferSize()];

            boolean complete = false;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    long progressBytes = 0;
                    boolean end = false;
                    while (!end && !stopped) {
                        // Progress is reported once per filled buffer, and at the end.
                        int filled = 0;
                        while (filled < buffer.length) {
                            int n = in.read(buffer, filled, buffer.length - filled);
                            if (n < 0) {
                                end = true;
                                break;
                            }
                            filled += n;
                        }
                        if (filled > 0) {
                            out.write(buffer, 0, filled);
                            progressBytes += filled;
                            stopped = listener.onProgress(progressBytes);
                        }
                    }
                } finally {
                    out.close();
                }
                complete = !stopped;
            } finally {
                in.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
