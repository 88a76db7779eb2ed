/*
 * Reads newline-terminated lines from a byte stream through a fixed 8192-byte buffer and decodes
 * each line with the charset given at construction. readLine scans the buffered window buf[pos,
 * limit) for a line feed and returns at once when it finds one. Otherwise it copies the window
 * into a growing byte stream and refills until a line feed appears. fillBuffer replaces the whole
 * window, and close nulls the buffer so that later reads fail. readLine and close both lock on the
 * wrapped stream, so they never overlap.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public final class LineReader implements Closeable {
    public final Charset charset;
    /**
     * Null once closed; readLine checks this to detect a closed reader.
     */
    public byte[] buf;
    public int pos;
    public final InputStream stream;
    public int limit;

    /**
     * Only a charset equal to Charsets.SUPPORTED is accepted; a null charset throws
     * NullPointerException before any other check.
     */
    public LineReader(InputStream inputStream, Charset charset) {
        if (charset == null) {
            throw null;
        } else if (charset.equals(Charsets.SUPPORTED)) {
            this.stream = inputStream;
            this.charset = charset;
            this.buf = new byte[8192];
        } else {
            throw new IllegalArgumentException("Unsupported encoding");
        }
    }

    /**
     * At end of stream EOFException is thrown and pos and limit are left unchanged.
     */
    public final void fillBuffer() throws IOException {
        InputStream inputStream = this.stream;
        byte[] bytes = this.buf;
        int read = inputStream.read(bytes, 0, bytes.length);
        if (read != -1) {
            this.pos = 0;
            this.limit = read;
            return;
        }
        throw new EOFException();
    }

    public final String readLine() throws IOException {
        synchronized (this.stream) {
            if (this.buf != null) {
                // An exhausted window, for example pos 10 and limit 10, is refilled before
                // scanning.
                if (this.pos >= this.limit) {
                    fillBuffer();
                }
                byte[] bytes = this.buf;
                for (int index = this.pos; index != this.limit; index++) {
                    if (bytes[index] == 10) {
                        int start = this.pos;
                        int end;
                        // An empty line has no byte before the line feed, so the carriage return
                        // check is skipped. Otherwise a preceding 13 is excluded, so bytes 'a',
                        // 'b', 13, 10 give "ab".
                        if (index == start) {
                            end = index;
                        } else {
                            end = index - 1;
                            if (bytes[end] != 13) {
                                end = index;
                            }
                        }
                        String str = new String(bytes, start, end - start, this.charset.name());
                        this.pos = index + 1;
                        return str;
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream((this.limit - this.pos) + 80) {
                    // Drops a trailing carriage return left over from a line that spanned buffer refills.
                    @Override
                    public final String toString() {
                        // buf and count here are the output stream's own fields, not the reader's
                        // buffer.
                        int length = this.count;
                        if (length > 0 && this.buf[length - 1] == 13) {
                            length--;
                        }
                        try {
                            return new String(this.buf, 0, length, LineReader.this.charset.name());
                        } catch (UnsupportedEncodingException e) {
                            throw new AssertionError(e);
                        }
                    }
                };
                while (true) {
                    int start = this.pos;
                    out.write(this.buf, start, this.limit - start);
                    // The window is marked empty before the refill, so if fillBuffer throws, the
                    // next readLine refills instead of rescanning bytes already copied into out.
                    this.limit = -1;
                    fillBuffer();
                    for (int index = this.pos; index != this.limit; index++) {
                        if (this.buf[index] == 10) {
                            int lineStart = this.pos;
                            if (index != lineStart) {
                                out.write(this.buf, lineStart, index - lineStart);
                            }
                            this.pos = index + 1;
                            return out.toString();
                        }
                    }
                }
            } else {
                throw new IOException("LineReader is closed");
            }
        }
    }

    @Override
    public final void close() throws IOException {
        synchronized (this.stream) {
            if (this.buf != null) {
                this.buf = null;
                this.stream.close();
            }
        }
    }
}
