/*
 * Base of the registry tree nodes: holds the DOM element a node stands for and reads its name
 * attribute live from that element.
 */
package com.torrofen.monitor;

import org.w3c.dom.Element;

/**
 * A node of the registry tree: a key or a value, over its element of the registry file.
 */
public abstract class RegistryNode {
	private final Element m_element;

	RegistryNode(Element element) {
		m_element = element;
	}

	Element getElement() {
		return m_element;
	}

	String getName() {
		return m_element.getAttribute(RegistryManager.NAME);
	}

	public abstract boolean isLeaf();
}
