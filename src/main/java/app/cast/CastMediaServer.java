package app.cast;

import app.playback.PlaybackHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A small HTTP server that hands the receiver the current track file or the cached album art,
 * chosen by the "request" query parameter.
 */
public class CastMediaServer extends NanoHTTPD {

    public File trackFile;
    public File albumArtFile;

    public InputStream trackStream;
    public InputStream albumArtStream;

    public CastMediaServer(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;

        Map parms = session.getParameters();

        // Only the first recognised "request" value is answered. A missing parameter, or one with
        // no recognised value, gets a 400.
        if (parms.size() > 0) {
            ArrayList<String> targets = new ArrayList<>((Collection<String>) parms.get("request"));

            if (targets.size() > 0) {
                for (String target : targets) {
                    switch (target) {
                        case "source":
                            if (trackFile == null) {
                                return badRequestResponse();
                            }

                            // If opening the file fails, the stream stays null and the size stays
                            // 0, but a 200 response is still sent.
                            trackStream = null;
                            int fileSize = 0;

                            try {
                                trackStream = new FileInputStream(trackFile);
                                // available() returns an int, so a size above Integer.MAX_VALUE
                                // cannot be reported correctly here.
                                fileSize = trackStream.available();
                            }
                            catch (Exception e) {

                            }

                            // A receiver that seeks asks for "bytes=start-", "bytes=start-end" or
                            // "bytes=-count" and gets that part with status 206. A range it can't
                            // parse gets the whole file.
                            Response.Status status = Response.Status.OK;
                            String range = session.getHeaders().get("range");
                            long rangeStart = 0;
                            long rangeEnd = fileSize - 1;
                            if (trackStream != null && range != null && range.startsWith("bytes=")) {
                                try {
                                    String[] bounds = range.substring(6).trim().split("-", -1);
                                    long first = bounds[0].isEmpty() ? Math.max(0, fileSize - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
                                    long last = bounds[0].isEmpty() || bounds[1].isEmpty() ? fileSize - 1 : Math.min(Long.parseLong(bounds[1]), fileSize - 1);
                                    if (first > last) {
                                        trackStream.close();
                                        response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null, 0);
                                        response.addHeader("Content-Range", "bytes */" + fileSize);
                                        return response;
                                    }
                                    trackStream.skip(first);
                                    rangeStart = first;
                                    rangeEnd = last;
                                    status = Response.Status.PARTIAL_CONTENT;
                                }
                                catch (Exception e) {

                                }
                            }

                            response = newFixedLengthResponse(
                                    status,
                                    PlaybackHelper.getMimeType(this.trackFile.getPath()),
                                    trackStream,
                                    rangeEnd - rangeStart + 1
                            );

                            // Advertising byte ranges lets the receiver seek within the stream.
                            response.addHeader("Accept-Ranges", "bytes");
                            if (status == Response.Status.PARTIAL_CONTENT) {
                                response.addHeader("Content-Range", "bytes " + rangeStart + "-" + rangeEnd + "/" + fileSize);
                            }

                            return response;

                        case "foreground":
                        case "background":
                            if (albumArtFile == null) {
                                return badRequestResponse();
                            }

                            albumArtStream = null;
                            fileSize = 0;

                            try {
                                albumArtStream = new FileInputStream(albumArtFile);
                                fileSize = albumArtStream.available();
                            }
                            catch (Exception e) {

                            }

                            response = newFixedLengthResponse(Response.Status.OK, "image/jpeg", albumArtStream, fileSize);
                            return response;
                    }
                }
            }
        }

        return badRequestResponse();
    }

    public Response badRequestResponse() {
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", null, 0);
    }
}
