/*
 * Wraps a registry key element and, once at construction, builds nodes for its key and value child
 * elements, recursing through the whole subtree and skipping other DOM children such as text.
 * Children are indexed with keys first, then values; RegistryModel appends to the two lists to
 * keep them in step with the file.
 */
package com.torrofen.monitor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A key: its subkeys come first among its children, then its values.
 */
public class RegistryKeyNode extends RegistryNode {
	final List<RegistryKeyNode> m_keys = new ArrayList<RegistryKeyNode>();
	final List<RegistryValueNode> m_values = new ArrayList<RegistryValueNode>();

	RegistryKeyNode(Element element) {
		super(element);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(RegistryManager.KEY))
				m_keys.add(new RegistryKeyNode((Element) n));
			else if (n instanceof Element && ((Element) n).getTagName().equals(RegistryManager.VALUE))
				m_values.add(new RegistryValueNode((Element) n));
		}
	}

	int getChildCount() {
		return m_keys.size() + m_values.size();
	}

	RegistryNode getChild(int i) {
		// Example: with 2 keys and 3 values, index 3 is past the keys and gives m_values.get(3 -
		// 2), the second value.
		return i < m_keys.size() ? m_keys.get(i) : m_values.get(i - m_keys.size());
	}

	int getIndexOfChild(Object child) {
		int i = m_keys.indexOf(child);
		if (i >= 0)
			return i;
		i = m_values.indexOf(child);
		// With 2 keys, the value at m_values position 1 reports 2 + 1 = 3. A child in neither list
		// gives -1.
		return i < 0 ? -1 : m_keys.size() + i;
	}

	@Override
	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	@Override
	public String toString() {
		return getName();
	}
}
