/*
 * Replacement for the maker's unpublished PDataStream (stubs/): strings written as a four-byte
 * length followed by their UTF-8 bytes, read back without reading past them.
 */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class PDataStream {

    private PDataStream() {
    }

    public static void writeUTF(String value, OutputStream os) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    public static String readUTF(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
