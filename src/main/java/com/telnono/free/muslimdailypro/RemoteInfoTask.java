package com.telnono.free.muslimdailypro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (/7.html on the stream's host and port) and
 * reports the parsed status, or null when the server doesn't answer with one.
 */
final class RemoteInfoTask extends TrackInfoTask<String, ShoutcastStatus> {

    interface Listener {
        /** Null when the status couldn't be read. */
        void onStatusReceived(ShoutcastStatus status);
    }

    private final Listener listener;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final ShoutcastStatus doInBackground(String... urls) {
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // the server sends the stream itself, not the page, to clients that aren't browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();

            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                // the page is one short line: a larger answer is not a status page
                while (page.size() < 8192 && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }

                return ShoutcastStatus.parse(page.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(ShoutcastStatus status) {
        listener.onStatusReceived(status);
    }
}
