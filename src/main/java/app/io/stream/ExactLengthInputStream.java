/*
 * Wraps a stream so that reaching the end before `length` bytes have arrived raises an IOException
 * instead of returning -1. Every read path passes its result through countRead. countRead adds
 * non-negative counts to bytesRead and throws on -1 while bytes are still expected. Once `length`
 * bytes have been counted, a -1 is returned normally.
 */
package app.io.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} that throws an {@link IOException} if the stream ends before the length provided in the
 * constructor has been read.
 */
public final class ExactLengthInputStream extends FilterInputStream {

    /**
     * Number of bytes the stream must deliver before its end is accepted.
     */
    public final long length;

    /**
     * Running total of bytes returned so far by any read method.
     */
    public int bytesRead;

    public ExactLengthInputStream(InputStream in, long length) {

        super(in);
        this.length = length;
    }

    @Override
    public synchronized int available() throws IOException {

        return (int) Math.max(length - bytesRead, in.available());
    }

    public final int countRead(int read) throws IOException {

        if (read >= 0) {
            bytesRead += read;
        } else if (length - bytesRead > 0) {
            // With length 100 and 60 bytes read, an end of stream here reports "expected: 100, but
            // read: 60".
            throw new IOException("Failed to read all expected data, expected: " + length + ", but read: "
                    + bytesRead);
        }
        return read;
    }

    @Override
    public synchronized int read() throws IOException {

        final int read = super.read();
        // A single-byte read counts as 1, and end of stream is forwarded as -1 so the same end
        // check applies.
        countRead(read >= 0 ? 1 : -1);
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {

        // Routes through the three-argument read so the bytes are counted exactly once.
        return read(b, 0, b.length);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {

        return countRead(super.read(b, off, len));
    }
}
