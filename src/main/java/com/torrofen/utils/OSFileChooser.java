/*
 * A JFileChooser over the given browser's view, with the approve constant under a second name and
 * the selected file read back as a path string.
 */
package com.torrofen.utils;

import javax.swing.JFileChooser;

/**
 * A file chooser over the given file browser.
 */
public class OSFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;
	public static final int ApproveOption = APPROVE_OPTION;

	public OSFileChooser(LocalOSFileBrowser browser) {
		super(browser);
	}

	/**
	 * @return the path of the chosen file, or null when none is chosen.
	 */
	public String getFullPath() {
		return getSelectedFile() == null ? null : getSelectedFile().getPath();
	}
}
