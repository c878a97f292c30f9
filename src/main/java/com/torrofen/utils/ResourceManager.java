/*
 * Loads one resource bundle once and reads strings from it; an icon key yields a path looked up on
 * this class's loader.
 */
package com.torrofen.utils;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Strings and icons of one resource bundle. An icon key names a class-path resource.
 */
public class ResourceManager {
	private final ResourceBundle m_bundle;

	public ResourceManager(String bundleName) {
		m_bundle = ResourceBundle.getBundle(bundleName);
	}

	public String getString(String key) {
		return m_bundle.getString(key);
	}

	/**
	 * @return the image named under the key, or null when that resource is missing.
	 */
	public ImageIcon getIcon(String key) {
		// A missing key throws from getString before any lookup; only a missing image gives null.
		URL url = ResourceManager.class.getClassLoader().getResource(getString(key));
		return url == null ? null : new ImageIcon(url);
	}
}
