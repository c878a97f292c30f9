/*
 * Leaf row of the browser tree that holds only a label and an index. It has no children or value
 * and ignores add and clear; its action sends the model back to the parent type node.
 */
package com.torrofen.monitor;

import javax.swing.tree.TreePath;

/**
 * A scroll-up, scroll-down or truncated row of a type node. Acting on it reloads the parent type
 * node from its index.
 */
class ScrollNode implements BrowserNode {
	private final BrowserTreeModel m_model;
	private final String m_label;
	private final int m_index;

	ScrollNode(BrowserTreeModel model, String label, int index) {
		m_model = model;
		m_label = label;
		m_index = index;
	}

	public void action(TreePath path) {
		// Reopens the parent from m_index, so this node must sit directly under the type node it
		// scrolls.
		m_model.nodeOpened(path.getParentPath(), m_index);
	}

	public void add(BrowserNode child) {
	}

	public BrowserNode getChild(int i) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndexOfChild(BrowserNode child) {
		return -1;
	}

	public Object getValue() {
		return null;
	}

	public boolean isLeaf() {
		return true;
	}

	public void clear() {
	}

	@Override
	public String toString() {
		return m_label;
	}
}
