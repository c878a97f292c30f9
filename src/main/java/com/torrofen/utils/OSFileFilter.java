/*
 * Lets a file chooser show folders and the files whose names end with one extension, regardless of
 * case.
 */
package com.torrofen.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files with one extension.
 */
public class OSFileFilter extends FileFilter {
	private final String m_extension;
	private final String m_description;

	public OSFileFilter(String extension, String description) {
		// Kept lower-case with a leading dot, so TXT matches notes.txt but not notestxt.
		m_extension = "." + extension.toLowerCase();
		m_description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(m_extension);
	}

	@Override
	public String getDescription() {
		return m_description;
	}
}
