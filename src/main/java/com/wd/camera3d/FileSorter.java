package com.wd.camera3d;

import java.io.File;
import java.util.Comparator;

/**
 * Orders picture files by last modified time: type 1 puts the newest first, any other type the
 * oldest first. Files of the same time are ordered by name the same way.
 */
public class FileSorter implements Comparator<File> {

	private final int type;

	public FileSorter(int type) {
		this.type = type;
	}

	@Override
	public int compare(File f1, File f2) {
		int order = Long.compare(f1.lastModified(), f2.lastModified());
		if (order == 0)
			order = f1.getName().compareTo(f2.getName());
		return type == 1 ? -order : order;
	}
}
