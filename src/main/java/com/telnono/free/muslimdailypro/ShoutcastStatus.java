package com.telnono.free.muslimdailypro;

/**
 * A SHOUTcast server's status, as its /7.html page gives it: one comma-separated line of current
 * listeners, stream status (1 when a source is connected), peak listeners, maximum listeners,
 * unique listeners, bitrate (kbps) and the song title, which may itself hold commas.
 */
final class ShoutcastStatus {

    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The status of a stream that wasn't asked: callers compare with it by reference. */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the 7.html page, for example
     * {@code <html><body>3,1,9,100,2,128,Artist - Song</body></html>}. Null when the page holds no
     * such line.
     */
    static ShoutcastStatus parse(String page) {
        String line = page;
        int start = page.toLowerCase(java.util.Locale.US).indexOf("<body>");

        if (start >= 0) {
            line = page.substring(start + "<body>".length());
        }

        line = line.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);

        if (fields.length < 6) {
            return null;
        }

        try {
            return new ShoutcastStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
