/*
 * Replacement for the maker's unpublished DB (stubs/): a small tree database held in memory and
 * written to one file by save(). Nodes are addressed by String[] paths; a value carries a type code
 * (2 String, 4 int, 5 long, 20 Externalizable, kept as the bytes it wrote when it was set).
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DB {

    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_STRING = 2;
    public static final byte TYPE_INT = 4;
    public static final byte TYPE_LONG = 5;
    public static final byte TYPE_EXTERNALIZABLE = 20;

    private static final Logger logger = LoggerFactory.getLogger(DB.class);

    private final File file;
    private final DBNode root = new DBNode(this, "");

    DB(File file) throws IOException {
        this.file = file;
        if (file.isFile()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                readChildren(in, root);
            }
        }
    }

    public synchronized void setValue(String[] path, int value) {
        set(path, TYPE_INT, value);
    }

    public synchronized void setValue(String[] path, long value) {
        set(path, TYPE_LONG, value);
    }

    public void setValue(String[] path, Object value, byte type) throws IOException {
        Object stored = value;
        if (type == TYPE_EXTERNALIZABLE) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                ((Externalizable) value).writeObject(bytes);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Could not write " + String.join("/", path), e);
            }
            stored = bytes.toByteArray();
        } else if (type != TYPE_STRING && type != TYPE_INT && type != TYPE_LONG) {
            throw new IOException("Unsupported type " + type);
        }
        synchronized (this) {
            set(path, type, stored);
        }
    }

    public synchronized Object getValue(String[] path) {
        DBNode node = getNode(path);
        return node != null ? node.value : null;
    }

    public void getValue(String[] path, Externalizable into) throws IOException {
        DBNode node = getNode(path);
        if (node == null) {
            throw new IOException("No node " + String.join("/", path));
        }
        node.getValue(into);
    }

    public synchronized boolean isPresent(String[] path) {
        return getNode(path) != null;
    }

    public synchronized void delete(String[] path) {
        DBNode node = getNode(path);
        if (node != null) {
            node.delete();
        }
    }

    public synchronized DBNode getNode(String[] path) {
        DBNode node = root;
        for (int i = 0; node != null && i < path.length; i++) {
            node = node.child(path[i], false);
        }
        return node;
    }

    /** Writes the whole tree to a temporary file and moves it over the database file. */
    public synchronized void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                writeChildren(out, root);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.error("Could not save database {}", file, e);
        }
    }

    private void set(String[] path, byte type, Object value) {
        DBNode node = root;
        for (String name : path) {
            node = node.child(name, true);
        }
        node.type = type;
        node.value = value;
    }

    private static void writeChildren(DataOutputStream out, DBNode parent) throws IOException {
        int count = 0;
        for (DBNode n = parent.firstChild; n != null; n = n.nextSibling) {
            count++;
        }
        out.writeInt(count);
        for (DBNode n = parent.firstChild; n != null; n = n.nextSibling) {
            out.writeUTF(n.name);
            out.writeByte(n.type);
            switch (n.type) {
            case TYPE_STRING:
                out.writeUTF((String) n.value);
                break;
            case TYPE_INT:
                out.writeInt((Integer) n.value);
                break;
            case TYPE_LONG:
                out.writeLong((Long) n.value);
                break;
            case TYPE_EXTERNALIZABLE:
                byte[] bytes = (byte[]) n.value;
                out.writeInt(bytes.length);
                out.write(bytes);
                break;
            default:
                break;
            }
            writeChildren(out, n);
        }
    }

    private void readChildren(DataInputStream in, DBNode parent) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            DBNode n = parent.child(in.readUTF(), true);
            n.type = in.readByte();
            switch (n.type) {
            case TYPE_STRING:
                n.value = in.readUTF();
                break;
            case TYPE_INT:
                n.value = in.readInt();
                break;
            case TYPE_LONG:
                n.value = in.readLong();
                break;
            case TYPE_EXTERNALIZABLE:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                n.value = bytes;
                break;
            default:
                break;
            }
            readChildren(in, n);
        }
    }
}
