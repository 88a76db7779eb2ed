/*
 * Serves the current track's audio file and album art over HTTP on the local network, so a Cast
 * receiver can fetch them by URL. startServer binds a free port and records the first site-local
 * address with that port as serverUrl. serve answers 400 until currentItem is set, and also for
 * any request without REQUEST=TRACK or REQUEST=IMAGE and an ID equal to currentItem.id. Track
 * responses go through rangeResponse so the receiver can seek by byte range, while art is always
 * sent whole.
 */
package cast;

import android.net.Uri;

import app.model.Track;

import com.lorleto.airplayer.App;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public final class MediaHttpServer extends NanoHTTPD
{
    /**
     * Enum names serve as query names and values: String.valueOf(ParamKey.REQUEST) is "REQUEST",
     * so a track URL looks like serverUrl + "/?REQUEST=TRACK&ID=7".
     */
    public enum ParamKey
    {
        REQUEST,
        TRACK,
        IMAGE,
        ID
    }

    public MediaHttpServer()
    {
        // Port 0 lets the system pick a free port; serverUrl carries the one chosen.
        super(0);
    }

    public void startServer() throws IOException
    {
        // Returns once the listener has bound the socket; a failure raised on the listener thread
        // is rethrown here, so the caller sees it.
        start();

        // Stays empty when no interface has a site-local address or enumeration fails.
        String ip = "";
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            outerLoop:
            while (nifs.hasMoreElements()) {
                NetworkInterface ifs = nifs.nextElement();
                Enumeration<InetAddress> inetAddresses = ifs.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress i = inetAddresses.nextElement();
                    // Site-local covers the private ranges 10/8, 172.16/12 and 192.168/16; the
                    // first match in interface order wins.
                    if (i.isSiteLocalAddress()) {
                        ip = "http://" + i.getHostAddress() + ":" + getListeningPort();
                        break outerLoop;
                    }
                }
            }
        } catch (SocketException e) {}
        serverUrl = ip;
    }

    /**
     * Scheme, host and port only, with no trailing slash.
     */
    public String serverUrl;
    public String imageMimeType;
    public String trackMimeType;
    public Track currentItem;

    @Override
    public final Response serve(IHTTPSession session)
    {
        Response.Status httpStatus = Response.Status.OK;

        // Without a current item every request is refused, whatever it asks for.
        if (currentItem == null) {
            return badRequestResponse();
        }

        // Each name maps to all its values: only the first ID is compared, while REQUEST matches
        // if any of its values is TRACK or IMAGE.
        Map<String, List<String>> params = session.getParameters();
        List<String> requestList = params.get(String.valueOf(ParamKey.REQUEST));
        List<String> idList = params.get(String.valueOf(ParamKey.ID));
        boolean isRequest = (requestList != null);
        boolean hasMatchingId = isRequest && idList != null && idList.size() > 0 && idList.get(0).equals(String.valueOf(currentItem.id));

        boolean isTrackRequest = isRequest && hasMatchingId && (requestList.contains(String.valueOf(ParamKey.TRACK)) == true);
        boolean isImageRequest = isRequest && hasMatchingId && (requestList.contains(String.valueOf(ParamKey.IMAGE)) == true);
        // When both TRACK and IMAGE are requested, the track branch wins.
        if (isTrackRequest) {
            final Track currentTrack = currentItem;
            if (currentTrack == null) {
                return badRequestResponse();
            }
            InputStream trackResponse = null;
            long trackLength = 0;
            try {
                trackResponse = new FileInputStream(currentTrack.path);
                // For a file stream available() gives the bytes left, here the file size, used as
                // the total for range math.
                trackLength = trackResponse.available();
            } catch (Exception e) {
            }

            // If the file can't be opened the stream stays null and the length 0, so rangeResponse
            // sends an empty body with status OK.
            Response resp = rangeResponse(session, httpStatus, trackMimeType, trackResponse, trackLength);
            // Tells the receiver it may send Range headers when seeking.
            resp.addHeader("Accept-Ranges", "bytes");
            return resp;

        } else if (isImageRequest) {
            final Track currentTrack = currentItem;
            if (currentTrack == null) {
                return badRequestResponse();
            }
            InputStream albumArtResponse = null;
            long imageLength = 0;
            try {
                // artUri goes through the content resolver, so content and file URIs both open.
                albumArtResponse = com.lorleto.airplayer.App.instance.getContentResolver().openInputStream(Uri.parse(currentTrack.album.artUri));
                imageLength = albumArtResponse.available();
            } catch (Exception e) {
            }


            // Art is sent whole with no range handling; a failed open sends an empty body with
            // status OK.
            return newFixedLengthResponse(httpStatus, imageMimeType, albumArtResponse, imageLength);
        }

        return badRequestResponse();
    }

    public final Response badRequestResponse()
    {
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", null, 0);
    }

    /**
     * The stream with {@code status}, or, for a seeking receiver's Range header ("bytes=start-",
     * "bytes=start-end" or "bytes=-count"), that part of it with status 206. A range that starts past
     * the end gets 416; one that can't be parsed gets the whole stream.
     */
    public static Response rangeResponse(IHTTPSession session, Response.Status status, String mimeType, InputStream in, long length) {
        // NanoHTTPD stores header names in lower case, so this finds a Range header however the
        // client spelled it.
        String range = session.getHeaders().get("range");
        long rangeStart = 0;
        // Defaults cover the whole stream, 0 to length - 1.
        long rangeEnd = length - 1;
        if (in != null && range != null && range.startsWith("bytes=")) {
            try {
                // A limit of -1 keeps empty ends: "200-" gives two parts, the second empty. A
                // multi-range such as "0-9,20-" leaves "9,20" in the second part, which fails to
                // parse, so the whole stream is sent.
                String[] bounds = range.substring(6).trim().split("-", -1);
                // Example with length 1000: "-100" starts at 900; a suffix longer than the stream
                // starts at 0.
                long first = bounds[0].isEmpty() ? Math.max(0, length - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
                // A suffix or open end runs to the last byte; an end past the stream is clamped,
                // so "900-5000" ends at 999.
                long last = bounds[0].isEmpty() || bounds[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1]), length - 1);
                if (first > last) {
                    // The stream isn't sent in this case, so it is closed here.
                    in.close();
                    Response unsatisfiable = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null, 0);
                    unsatisfiable.addHeader("Content-Range", "bytes */" + length);
                    return unsatisfiable;
                }
                in.skip(first);
                // Bounds and status change only after the skip, so any exception above leaves the
                // whole-stream defaults.
                rangeStart = first;
                rangeEnd = last;
                status = Response.Status.PARTIAL_CONTENT;
            } catch (Exception e) {
            }
        }
        // Body length is the range size: 200 to 499 gives 300 bytes; a null stream with length 0
        // gives 0.
        Response resp = newFixedLengthResponse(status, mimeType, in, rangeEnd - rangeStart + 1);
        if (status == Response.Status.PARTIAL_CONTENT) {
            // Example: "bytes 200-499/1000".
            resp.addHeader("Content-Range", "bytes " + rangeStart + "-" + rangeEnd + "/" + length);
        }
        return resp;
    }
}
