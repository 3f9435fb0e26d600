/*
 * Runs one status-page request on a background thread and parses it with a regex into a
 * TrackMetadata. doInBackground leaves the uri and a failure code in fields, which onPostExecute
 * reads when the result is null. An instance serves one execute() only, as AsyncTask requires.
 */
package com.Tortera.rhoma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's metadata from its server's status page, /7.html on the stream's host
 * and port, whose body reads
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the title may itself hold commas). On failure the callback gets the stream uri and a code,
 * -1 when the reply is not a status page, -3 when the page could not be fetched (no connection,
 * or an HTTP status other than 200), and then TrackMetadata.empty(), so the dialog still opens.
 */
public class MetadataFetchTask extends MetadataTask<String, TrackMetadata> {

    /** Receives the result on the main thread. */
    public interface Callback {

        void onMetadataLoaded(TrackMetadata metadata);

        void onFailure(String uri, int code);
    }

    private static final int NOT_A_STATUS_PAGE = -1;
    private static final int FETCH_FAILED = -3;

    /**
     * Six numbers then the title; DOTALL lets the title span lines, and the greedy (.*) runs to
     * the last </body>, so commas stay in the title. E.g. <body>3,1,10,100,2,128,Artist - Song,
     * Live</body> gives bitrate 128 and title "Artist - Song, Live".
     */
    private static final Pattern STATUS = Pattern.compile(
            "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callback callback;
    private String uri;
    private int failure;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // A uri with no port gives getPort() -1, which URL reads as the protocol's default
            // port, so the status page is asked on the same port as the stream.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server answers anyone but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // An unreachable host makes getResponseCode() throw, ending in the catch below
                // with the same FETCH_FAILED code.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = FETCH_FAILED;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = FETCH_FAILED;
            return null;
        }
        Matcher m = STATUS.matcher(page);
        // find() rather than matches(), so markup around the body element is allowed.
        if (!m.find()) {
            failure = NOT_A_STATUS_PAGE;
            return null;
        }
        return new TrackMetadata(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), m.group(7));
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onFailure(uri, failure);
            // onFailure comes first, then the empty metadata goes through onMetadataLoaded, so
            // callers get both calls, in that order.
            metadata = TrackMetadata.empty();
        }
        callback.onMetadataLoaded(metadata);
    }
}
