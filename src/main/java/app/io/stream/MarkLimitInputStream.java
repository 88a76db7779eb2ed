/*
 * After mark(n), limits reads and skips so that at most n bytes are consumed before reset, which
 * keeps the underlying mark usable. markLimit holds Integer.MIN_VALUE when no mark is active.
 * Otherwise it holds the bytes still allowed. Each read or skip asks getAllowedBytes for a clamped
 * count and then subtracts what was actually consumed through consume. reset rewinds the wrapped
 * stream and removes the limit.
 */
package app.io.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkLimitInputStream extends FilterInputStream {

    /**
     * Integer.MIN_VALUE is the "no mark" sentinel, so any other value is a live remaining budget.
     */
    public int markLimit = Integer.MIN_VALUE;
    
    public MarkLimitInputStream(InputStream in) {
        
        super(in);
    }
    
    @Override
    public int available() throws IOException {
    
        if (markLimit == Integer.MIN_VALUE) {
            return super.available();
        }
        // While a mark is active, the reported count never exceeds the remaining budget.
        return Math.min(markLimit, super.available());
    }

    // Returns -1 once the mark limit is used up, otherwise the requested count capped at the remaining limit.
    public final long getAllowedBytes(long requested) {

        if (markLimit == 0) {
            return -1;
        }
        if (markLimit != Integer.MIN_VALUE && requested > markLimit) {
            return markLimit;
        }
        return requested;
    }

    public final void consume(long bytesRead) {

        // A -1 end-of-stream result is not subtracted, so it cannot raise the budget.
        if (markLimit != Integer.MIN_VALUE && bytesRead != -1) {
            markLimit -= bytesRead;
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
    
        super.mark(readlimit);
        // The budget starts at the mark's read limit and shrinks with each read.
        markLimit = readlimit;
    }
    
    @Override
    public int read() throws IOException {
    
        if (getAllowedBytes(1) == -1) {
            return -1;
        }
        int read = super.read();
        consume(1);
        return read;
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
    
        // After mark(10), read(b, 0, 25) is clamped to 10 bytes. Reading 10 drops markLimit to 0,
        // so the next read returns -1 without touching the wrapped stream.
        int allowedBytes = (int) getAllowedBytes(len);
        if (allowedBytes == -1) {
            return -1;
        }
        int read = super.read(b, off, allowedBytes);
        consume(read);
        return read;
    }
    
    @Override
    public synchronized void reset() throws IOException {
    
        super.reset();
        // Clearing the sentinel lets reads proceed unlimited until the next mark.
        markLimit = Integer.MIN_VALUE;
    }
    
    @Override
    public long skip(long n) throws IOException {
    
        long allowedBytes = getAllowedBytes(n);
        if (allowedBytes == -1) {
            // skip reports bytes skipped, so an exhausted budget yields 0 rather than -1.
            return 0;
        }
        long skipped = super.skip(allowedBytes);
        consume(skipped);
        return skipped;
    }
}
