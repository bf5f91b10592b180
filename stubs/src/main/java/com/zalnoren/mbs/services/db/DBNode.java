/*
 * Replacement for the maker's unpublished DBNode (stubs/): one node of a DB tree, with a name, an
 * optional typed value and children. A deleted node stays readable but is no longer valid, and
 * next() still leads on to the sibling that followed it.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class DBNode {

    final DB db;
    final String name;
    DBNode parent;
    DBNode firstChild;
    DBNode nextSibling;
    byte type;
    Object value;
    boolean valid = true;

    DBNode(DB db, String name) {
        this.db = db;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        synchronized (db) {
            return type;
        }
    }

    /** The stored value; an Externalizable value is returned as its bytes. */
    public Object getValue() {
        synchronized (db) {
            return value;
        }
    }

    public int getIntValue() {
        synchronized (db) {
            return ((Number) value).intValue();
        }
    }

    /** Reads a value stored as Externalizable into the given object. */
    public void getValue(Externalizable into) throws IOException {
        byte[] bytes;
        synchronized (db) {
            if (type != DB.TYPE_EXTERNALIZABLE) {
                throw new IOException("Node " + name + " holds no externalizable value");
            }
            bytes = (byte[]) value;
        }
        try {
            into.readObject(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not read node " + name, e);
        }
    }

    public DBNode find(String childName) {
        synchronized (db) {
            for (DBNode child = firstChild; child != null; child = child.nextSibling) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }
    }

    public DBNode firstChild() {
        synchronized (db) {
            return firstChild;
        }
    }

    public DBNode next() {
        synchronized (db) {
            DBNode n = nextSibling;
            while (n != null && !n.valid) {
                n = n.nextSibling;
            }
            return n;
        }
    }

    public boolean isValid() {
        synchronized (db) {
            return valid;
        }
    }

    public void delete() {
        synchronized (db) {
            if (!valid || parent == null) {
                return;
            }
            if (parent.firstChild == this) {
                parent.firstChild = nextSibling;
            } else {
                DBNode prev = parent.firstChild;
                while (prev != null && prev.nextSibling != this) {
                    prev = prev.nextSibling;
                }
                if (prev != null) {
                    prev.nextSibling = nextSibling;
                }
            }
            invalidate();
        }
    }

    private void invalidate() {
        valid = false;
        for (DBNode child = firstChild; child != null; child = child.nextSibling) {
            child.invalidate();
        }
    }

    DBNode child(String childName, boolean create) {
        DBNode child = find(childName);
        if (child == null && create) {
            child = new DBNode(db, childName);
            child.parent = this;
            if (firstChild == null) {
                firstChild = child;
            } else {
                DBNode last = firstChild;
                while (last.nextSibling != null) {
                    last = last.nextSibling;
                }
                last.nextSibling = child;
            }
        }
        return child;
    }
}
