/*
 * A leaf tree node holding one Address: it shows the address offset as hex text and, when its
 * action runs, asks the monitor to navigate to that address.
 */
package com.torrofen.monitor;

import javax.swing.tree.TreePath;

class AddressNode
		implements BrowserNode {

	public AddressNode(Monitor monitor, Address address) {
		m_monitor = monitor;
		m_address = address;
	}

	public void action(TreePath path) {

		m_monitor.navigateTo(m_address);
	}

	/**
	 * Adding and clearing do nothing, so the node never has children and getIndexOfChild always
	 * returns -1.
	 */
	public void add(BrowserNode child) {

	}

	public void clear() {
		
	}
	
	public BrowserNode getChild(int index) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndexOfChild(BrowserNode child) {
		return -1;
	}

	public Object getValue() {
		return m_address;
	}

	public boolean isLeaf() {
		return true;
	}

	@Override
	public String toString() {
		return m_address.toString();
	}

	private final Monitor m_monitor;
	private final Address m_address;
}
