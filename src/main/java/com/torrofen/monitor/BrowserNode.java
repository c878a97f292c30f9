/*
 * Node contract for the browser tree model: child access and lookup, a value, a leaf test,
 * clearing and a path action.
 */
package com.torrofen.monitor;

import javax.swing.tree.TreePath;

public interface BrowserNode {

	public void action(TreePath path);

	public void add(BrowserNode child);

	public BrowserNode getChild(int i);

	public int getChildCount();

	public int getIndexOfChild(BrowserNode child);

	public Object getValue();

	public boolean isLeaf();
	
	public void clear(); 
}
