/*
 * Part of the replacement for the maker's unpublished io library (stubs/): writes and reads the
 * values of ExternalizableDictionary and ExternalizableMap. An Externalizable value is written as
 * its class name and its own bytes; any other value with Java serialization. Each value is length
 * prefixed, so one that can't be read back can be skipped.
 */
package com.zalnoren.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

final class ValueCodec {

    private ValueCodec() {
    }

    static void writeValue(Object value, OutputStream os) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean external = value instanceof Externalizable;
        if (external) {
            ((Externalizable) value).writeObject(bytes);
        } else {
            try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
                oos.writeObject(value);
            }
        }
        DataOutputStream out = new DataOutputStream(os);
        out.writeBoolean(external);
        if (external) {
            out.writeUTF(value.getClass().getName());
        }
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();
    }

    /**
     * Reads one value; a value whose class can't be found throws ClassNotFoundException after the
     * stream has been moved past it.
     */
    static Object readValue(InputStream is, ClassLoader loader) throws Exception {
        DataInputStream in = new DataInputStream(is);
        boolean external = in.readBoolean();
        String className = external ? in.readUTF() : null;
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        ClassLoader cl = loader != null ? loader : ValueCodec.class.getClassLoader();
        if (external) {
            Externalizable value = (Externalizable) Class.forName(className, true, cl)
                    .getDeclaredConstructor().newInstance();
            value.readObject(new ByteArrayInputStream(bytes));
            return value;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return ois.readObject();
        }
    }
}
