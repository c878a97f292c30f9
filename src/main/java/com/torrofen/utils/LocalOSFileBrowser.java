/*
 * Gives file choosers a FileSystemView whose one own method, making a new folder, is passed on to
 * the platform's default view.
 */
package com.torrofen.utils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * The local file system, as the platform's own view shows it.
 */
public class LocalOSFileBrowser extends FileSystemView {
	@Override
	public File createNewFolder(File containingDir) throws IOException {
		return getFileSystemView().createNewFolder(containingDir);
	}
}
