/*
 * Stand-in for the maker's utility library, which can't be had: file access that can run with the
 * privileges of the calling bundle rather than those of its callers.
 */
package com.zalnoren.util.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class SecurityUtil {
	/**
	 * Whether files are opened inside doPrivileged.
	 */
	private final boolean privileged;

	public SecurityUtil(boolean privileged) {
		this.privileged = privileged;
	}

	/**
	 * Opens the file for reading.
	 */
	public FileInputStream getFileInputStream(final File file) throws IOException {
		if (!privileged) {
			return new FileInputStream(file);
		}
		try {
			return (FileInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws IOException {
					return new FileInputStream(file);
				}
			});
		} catch (PrivilegedActionException err) {
			throw (IOException) err.getException();
		}
	}
}
