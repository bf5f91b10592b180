/*
 * The PersistenceManager a caller's fragment supplies in the custom-storage test: one serialized
 * dictionary file per PID in the folder named by the system property test.pm.dir.
 */
package com.zalnoren.mbs.cm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import com.zalnoren.mbs.services.cm.spi.PersistenceManager;

public class TestPersistenceManager implements PersistenceManager {

	/**
	 * Resolved once, when the instance is created: a missing test.pm.dir property makes the File
	 * constructor throw NullPointerException. Each PID is used directly as a file name in this
	 * folder.
	 */
	private final File dir = new File(System.getProperty("test.pm.dir"));

	public Enumeration<Dictionary<String, Object>> getDictionaries() throws IOException {
		List<Dictionary<String, Object>> all = new ArrayList<Dictionary<String, Object>>();
		// Every file name in the folder is taken as a PID, the same name store used when it wrote
		// the file.
		for (String pid : dir.list()) {
			all.add(load(pid));
		}
		return Collections.enumeration(all);
	}

	public boolean exists(String pid) {
		return new File(dir, pid).exists();
	}

	@SuppressWarnings("unchecked")
	public Dictionary<String, Object> load(String pid) throws IOException {
		// Reads back the single dictionary that store serialized. A class that cannot be resolved
		// is wrapped in IOException, so callers see one kind of failure.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, pid)))) {
			return (Dictionary<String, Object>) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	public void store(String pid, Dictionary<String, Object> properties) throws IOException {
		// Replaces any earlier file for this PID, so storing the same PID twice keeps only the
		// latest dictionary. The dictionary and its values must be Serializable.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, pid)))) {
			out.writeObject(properties);
		}
	}

	public void delete(String pid) throws IOException {
		new File(dir, pid).delete();
	}
}
