/*
 * Serves the current track and its album art over HTTP to a Cast receiver, picking the file by the
 * request query parameter. CastPlayer sets the two files and builds URLs with request=source,
 * foreground or background. Any other value, or a file not yet set, gets a 400 reply.
 */
package app.cast;

import app.playback.PlaybackHelper;
import cast.MediaHttpServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CastMediaServer extends NanoHTTPD {

    /**
     * Both files stay null until CastPlayer sets them, and are cleared again whenever it starts
     * preparing a new track.
     */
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

        if (parms.size() > 0) {
            ArrayList<String> targets = new ArrayList<>((Collection<String>) parms.get("request"));

            if (targets.size() > 0) {
                // The first recognised value returns at once; unrecognised values are skipped, and
                // if none match the loop ends in a 400.
                for (String target : targets) {
                    switch (target) {
                        case "source":
                            if (trackFile == null) {
                                return badRequestResponse();
                            }

                            trackStream = null;
                            int fileSize = 0;

                            try {
                                trackStream = new FileInputStream(trackFile);
                                // available() gives the bytes left in the file stream, which here
                                // is the whole file; if opening fails, the stream stays null and
                                // the size stays 0 in the response below.
                                fileSize = trackStream.available();
                            }
                            catch (Exception e) {

                            }

                            // A seeking receiver's byte range gets that part (206), as in the app's own server.
                            response = MediaHttpServer.rangeResponse(session,
                                    Response.Status.OK,
                                    PlaybackHelper.getMimeType(this.trackFile.getPath()),
                                    trackStream,
                                    fileSize
                            );

                            // Advertises byte-range support so the receiver knows it may request
                            // parts of the track.
                            response.addHeader("Accept-Ranges", "bytes");

                            return response;

                        case "foreground":
                        case "background":
                            if (albumArtFile == null) {
                                return badRequestResponse();
                            }

                            albumArtStream = null;
                            // fileSize was declared in the source case; a switch body is one
                            // scope, so this case reuses the name but must assign it first.
                            fileSize = 0;

                            try {
                                albumArtStream = new FileInputStream(albumArtFile);
                                fileSize = albumArtStream.available();
                            }
                            catch (Exception e) {

                            }

                            // Both art requests get the same JPEG file that
                            // CastPlayer.cacheAlbumArt writes.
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
