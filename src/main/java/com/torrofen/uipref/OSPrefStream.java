/*
 * Saves a manager's option and rectangle maps into one file with the java.beans XML encoder,
 * options first, and reads them back in that order before handing both to replace.
 */
package com.torrofen.uipref;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The store of one preferences file: the options and rectangles of its manager, as bean XML.
 */
public class OSPrefStream {
	private final OSPrefManager m_manager;
	private final File m_file;

	OSPrefStream(OSPrefManager manager, File file) {
		m_manager = manager;
		m_file = file;
	}

	/**
	 * Replaces the manager's options and rectangles with the stored ones. A missing file leaves
	 * them as they are.
	 */
	@SuppressWarnings("unchecked")
	public void readOptions() throws IOException, InterruptedException {
		// A missing file returns with the manager untouched, as on a first run.
		if (!m_file.exists())
			return;
		try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(m_file)))) {
			// replace runs only after both reads succeed, so a bad file leaves the manager as it
			// was; runtime decoding failures, such as a wrong map type, become IOException naming
			// the file.
			Map<String, OSOption> options = (Map<String, OSOption>) in.readObject();
			Map<String, OSWindowRectangle> rectangles = (Map<String, OSWindowRectangle>) in.readObject();
			m_manager.replace(options, rectangles);
		} catch (RuntimeException e) {
			throw new IOException(m_file + ": " + e, e);
		}
	}

	public void writeOptions() throws IOException {
		try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(m_file)))) {
			out.writeObject(m_manager.getOptions());
			out.writeObject(m_manager.getRectangles());
		}
	}
}
