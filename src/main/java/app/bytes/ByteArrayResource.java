/*
 * Resource wrapper around a byte array: the size is the array length, get returns the held array,
 * and release does nothing.
 */
package app.bytes;

import java.util.Objects;

import app.resource.Resource;

public final class ByteArrayResource implements Resource<byte[]> {
    public final byte[] bytes;

    @Override
    public final int getSize() {
        return bytes.length;
    }

    @Override
    public final Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public final void release() {}

    @Override
    public final Object get() {
        return bytes;
    }

    public ByteArrayResource(byte[] bytes) {
        // Null is rejected here, so getSize never reads a null array.
        this.bytes = Objects.requireNonNull(bytes, "Argument must not be null");
    }
}
