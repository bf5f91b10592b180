/*
 * Replacement for the maker's unpublished DBManager service (stubs/): hands out one DB per name,
 * kept in a file in this bundle's data area or in a given folder, and saves them when released.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class DBManager {

    private static final String SUFFIX = ".db";

    private final BundleContext bc;
    private final Map<String, DB> databases = new HashMap<>();

    public DBManager(BundleContext bc) {
        this.bc = bc;
    }

    public DB getCustomDB(String name) throws IOException {
        File file = bc.getDataFile(name + SUFFIX);
        if (file == null) {
            throw new IOException("No data area for database " + name);
        }
        return open(name, file);
    }

    public DB getCustomDB(String name, File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create folder " + dir);
        }
        return open(name, new File(dir, name + SUFFIX));
    }

    public synchronized void ungetCustomDB(String name) throws IOException {
        DB db = databases.remove(name);
        if (db != null) {
            db.save();
        }
    }

    /** Saves every open database; called when the stubs bundle stops. */
    public synchronized void saveAll() {
        for (DB db : databases.values()) {
            db.save();
        }
    }

    private synchronized DB open(String name, File file) throws IOException {
        DB db = databases.get(name);
        if (db == null) {
            file.getParentFile().mkdirs();
            db = new DB(file);
            databases.put(name, db);
        }
        return db;
    }
}
