/*
 * Externalizable record of one cached configuration file: the file, its PID and an optional
 * factory PID. writeObject and readObject use the same field order (path, pid, fpid), which the
 * two methods must keep in step.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the properties of a configuration file in the cache.
 */
public final class FileInfo implements Externalizable {
	private final static String EMPTY = "";
	/**
	 * The configuration file.
	 */
	File path;
	
	/**
	 * The PID of the configuration.
	 */
	String pid;
	
	/**
	 * The fPID of a bundle configuration or null
	 */
	String fpid;
	
	public final void readObject(InputStream is) throws Exception {
		this.path = new File(PDataStream.readUTF(is));
		this.pid = PDataStream.readUTF(is);
		this.fpid = PDataStream.readUTF(is);
		// A null fpid is written as an empty string, so an empty value read back becomes null
		// again; an fpid that really was empty also comes back as null.
		if (fpid.length() == 0) {
			fpid = null;
		}
	}

	public final void writeObject(OutputStream os) throws Exception {
		// The absolute path is written, so a relative File becomes absolute after a round trip.
		PDataStream.writeUTF(path.getAbsolutePath(), os);
		PDataStream.writeUTF(pid, os);
		PDataStream.writeUTF( fpid == null ? EMPTY : fpid, os);
	}

	/**
	 * Extracts the file name from the path, without the extension.
	 * 
	 * @return the file name
	 */
	String getFileName() {
		String name = path.getName();
		int dot = name.lastIndexOf('.');
		// Cuts at the last dot only: "a.b.cfg" gives "a.b", and a name without a dot is returned
		// whole.
		return dot != -1 ? name.substring(0, dot) : name;
	}
}
