/*
 * Wraps a value element whose text content is the value. It is read live from the DOM, so edits
 * show at once, and it never has children.
 */
package com.torrofen.monitor;

import org.w3c.dom.Element;

/**
 * A named string value of a key.
 */
public class RegistryValueNode extends RegistryNode {
	RegistryValueNode(Element element) {
		super(element);
	}

	String getValue() {
		return getElement().getTextContent();
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public String toString() {
		// The tree shows a value as "name = value".
		return getName() + " = " + getValue();
	}
}
