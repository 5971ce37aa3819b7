/* Stand-in for the helper SDK's request body of bytes (no registry serves that SDK). */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;

public class ByteArrayPart {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ByteArrayPart append(byte[] data) {
        buffer.write(data, 0, data.length);
        return this;
    }

    byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
