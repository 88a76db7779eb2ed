/*
 * Forwards every call to `wrapped`, but read and skip catch any IOException and store it in
 * `exception` instead of throwing it. As a result, a failed read looks like end of stream (-1) and
 * a failed skip returns 0, so callers must check `exception` afterwards. available, close, mark
 * and reset still throw directly. Instances are reused through the shared POOL: release clears
 * both fields and offers the instance back, so `wrapped` must be set again before the next use.
 */
package app.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * Wraps another stream and stores any {@link IOException} thrown while reading or skipping instead of throwing it.
 * Released instances are offered back to a shared pool.
 */
public class PooledInputStream extends InputStream {

    /**
     * Shared by every instance. Offers are made while synchronized on this queue.
     */
    public static final Queue<PooledInputStream> POOL = Util.createQueue(0);

    /**
     * Most recent failure from read or skip. It is overwritten by later failures and cleared only
     * by release.
     */
    public IOException exception;
    public InputStream wrapped;

    @Override
    public int available() throws IOException {

        return wrapped.available();
    }

    @Override
    public void close() throws IOException {

        wrapped.close();
    }

    @Override
    public void mark(int readlimit) {

        wrapped.mark(readlimit);
    }

    @Override
    public boolean markSupported() {

        return wrapped.markSupported();
    }

    @Override
    public int read() {

        // The -1 default means a caught failure reads like end of stream. Only `exception` tells
        // the two apart.
        int value = -1;
        try {
            value = wrapped.read();
        } catch (IOException e) {
            exception = e;
        }
        return value;
    }

    @Override
    public int read(byte[] b) {

        int value = -1;
        try {
            value = wrapped.read(b);
        } catch (IOException e) {
            exception = e;
        }
        return value;
    }

    @Override
    public int read(byte[] b, int off, int len) {

        int value = -1;
        try {
            value = wrapped.read(b, off, len);
        } catch (IOException e) {
            exception = e;
        }
        return value;
    }

    public void release() {

        // Fields are cleared before pooling, so a reused instance carries no old stream or stale
        // error.
        exception = null;
        wrapped = null;
        synchronized (POOL) {
            POOL.offer(this);
        }
    }

    @Override
    public synchronized void reset() throws IOException {

        wrapped.reset();
    }

    @Override
    public long skip(long n) {

        // On failure the result stays 0, the same as skipping nothing.
        long value = 0;
        try {
            value = wrapped.skip(n);
        } catch (IOException e) {
            exception = e;
        }
        return value;
    }
}
