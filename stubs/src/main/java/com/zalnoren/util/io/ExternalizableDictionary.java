/*
 * Replacement for the maker's unpublished ExternalizableDictionary (stubs/): a Hashtable-based
 * Dictionary that writes its entries to a stream and reads them back, resolving value classes
 * with a given class loader.
 */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class ExternalizableDictionary extends Hashtable implements Externalizable {

    private transient ClassLoader classLoader;
    /** When set, an entry whose value class can't be loaded is skipped instead of failing. */
    private boolean ignoreNotInitializedEnums;

    public ExternalizableDictionary() {
        super();
    }

    public ExternalizableDictionary(int initialCapacity) {
        super(Math.max(1, initialCapacity));
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setIgnoreNotInitializedEnums(boolean ignore) {
        this.ignoreNotInitializedEnums = ignore;
    }

    /** Puts every entry of the given dictionary into this one. */
    public void copyFrom(Dictionary source) {
        for (Enumeration keys = source.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            put(key, source.get(key));
        }
    }

    public synchronized void writeObject(OutputStream os) throws Exception {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(size());
        for (Object o : entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            PDataStream.writeUTF(String.valueOf(entry.getKey()), out);
            ValueCodec.writeValue(entry.getValue(), out);
        }
        out.flush();
    }

    public synchronized void readObject(InputStream is) throws Exception {
        DataInputStream in = new DataInputStream(is);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = PDataStream.readUTF(in);
            try {
                put(key, ValueCodec.readValue(in, classLoader));
            } catch (ClassNotFoundException e) {
                if (!ignoreNotInitializedEnums) {
                    throw e;
                }
            }
        }
    }
}
