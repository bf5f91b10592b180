/*
 * Replacement for the maker's unpublished ExternalizableMap (stubs/): a HashMap with String keys
 * that writes its entries to a stream and reads them back, resolving value classes with a given
 * class loader.
 */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class ExternalizableMap extends HashMap implements Externalizable {

    private transient ClassLoader classLoader;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void writeObject(OutputStream os) throws Exception {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(size());
        for (Object o : entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            PDataStream.writeUTF(String.valueOf(entry.getKey()), out);
            ValueCodec.writeValue(entry.getValue(), out);
        }
        out.flush();
    }

    public void readObject(InputStream is) throws Exception {
        DataInputStream in = new DataInputStream(is);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = PDataStream.readUTF(in);
            put(key, ValueCodec.readValue(in, classLoader));
        }
    }
}
