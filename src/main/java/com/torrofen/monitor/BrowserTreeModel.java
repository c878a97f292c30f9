/*
 * Swing tree model for the object browser, built on a private root node and three loaders for the
 * allocator, extent and transaction views. setView picks the current loader; each reload clears
 * the root, lets that loader add children, sorts them and fires a structure change from the root.
 * Label options go to static TypeNode settings with a nodes-changed event, while filter options go
 * to every loader and rebuild the tree when a view is active.
 */
package com.torrofen.monitor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class BrowserTreeModel implements TreeModel {

	/**
	 * Root of the tree, filled by the loaders through add. Its list is raw, so sortChildren uses
	 * the children's natural ordering and every child must be Comparable with the others.
	 */
	private class RootNode implements BrowserNode {

		public void action(TreePath path) {

		}

		public void add(BrowserNode child) {
			m_children.add(child);
		}

		public BrowserNode getChild(int i) {
			Object object = m_children.get(i);
			assert object instanceof BrowserNode : object;
			return (BrowserNode)object;
		}

		public int getChildCount() {
			return m_children.size();
		}

		public int getIndexOfChild(BrowserNode child) {
			return m_children.indexOf(child);
		}

		public Object getValue() {
			return null;
		}

		public boolean isLeaf() {
			// An empty root, as after clear or before the first view is loaded, is reported as a
			// leaf.
			return m_children.isEmpty();
		}

		public void sortChildren() {
			Collections.sort(m_children);
		}
		
		public void clear() {
			m_children.clear();
		}

		private final ArrayList m_children = new ArrayList();
	}

	/**
	 * Loaders receive this model so they can reach the root. On a SharedMemory property change
	 * from the memory manager the root is emptied, and it stays empty until a view or filter
	 * option loads it again.
	 */
	BrowserTreeModel(Monitor monitor) {
		m_allocatorLoader = new AllocatorLoader(monitor, this);
	    m_extentLoader = new ExtentLoader(monitor, this);
		m_transactionLoader = new TransactionLoader(monitor, this);
		m_root = new RootNode();
		
		monitor.getMemoryManager().addPropertyChangeListener(new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if( event.getPropertyName().equals( "SharedMemory" ) ) {
					m_root.clear();
					// Here this is the anonymous listener, so tree listeners see it, not the
					// model, as the event source.
					fireTreeStructureChanged(this, new Object[]{m_root}, null, null);
				}
			}
		});
	}

	public void addTreeModelListener(TreeModelListener listener) {

		m_listeners.add(TreeModelListener.class, listener);
	}

	public Object getChild(Object parent, int index) {

		final BrowserNode browserNode = (BrowserNode)parent;
		return browserNode.getChild(index);
	}

	public int getChildCount(Object parent) {

		final BrowserNode browserNode = (BrowserNode)parent;
		return browserNode.getChildCount();
	}

	public int getIndexOfChild(Object parent, Object child) {

		final BrowserNode browserNode = (BrowserNode)parent;
		return browserNode.getIndexOfChild((BrowserNode)child);
	}

	public Object getRoot() {
		return m_root;
	}

	public boolean isLeaf(Object node) {

		final BrowserNode browserNode = (BrowserNode)node;
		return browserNode.isLeaf();
	}

	/**
	 * Called when a node is opened; the current loader may add its children, then a structure
	 * change is fired for the whole path. Requires setView to have run, since m_currentLoader is
	 * used without a null check.
	 */
	public void nodeOpened(TreePath path, int row) {

		Object node = path.getLastPathComponent();

		m_currentLoader.nodeOpened((BrowserNode)node, row);
		
		fireTreeStructureChanged(this, path.getPath(), null, null);
	}

	public void removeTreeModelListener(TreeModelListener listener) {

		m_listeners.remove(TreeModelListener.class, listener);
	}

	public void setShowCardinality(boolean showCardinality) {

		// The flag is static on TypeNode, so it changes labels on all type nodes; a nodes-changed
		// event for the root is enough, with no reload.
		TypeNode.setShowCardinality(showCardinality);
		fireTreeNodesChanged(this, new Object[]{m_root}, null, null);
	}

	public void setShowGeneratedTypes(boolean showGeneratedTypes) {
		// Every loader gets the flag so it still holds after a later view switch; the tree is
		// rebuilt only when a view is already set.
		m_extentLoader.setShowGeneratedTypes(showGeneratedTypes);
		m_allocatorLoader.setShowGeneratedTypes(showGeneratedTypes);
        m_transactionLoader.setShowGeneratedTypes(showGeneratedTypes);
        if(m_currentLoader != null) {
            m_root.clear();
            m_currentLoader.load();
            m_root.sortChildren();
            fireTreeStructureChanged(this, new Object[]{m_root}, null, null);
        }
	}

	public void setShowIDLosTypes(boolean showIDLosTypes) {
        m_extentLoader.setShowIDLosTypes(showIDLosTypes);
        m_allocatorLoader.setShowIDLosTypes(showIDLosTypes);
        m_transactionLoader.setShowIDLosTypes(showIDLosTypes);
        if(m_currentLoader != null) {
            m_root.clear();
            m_currentLoader.load();
            m_root.sortChildren();
            fireTreeStructureChanged(this, new Object[]{m_root}, null, null);
        }
	}

	public void setShowTypeIds(boolean showTypeIds) {
		TypeNode.setShowTypeIds(showTypeIds);
		fireTreeNodesChanged(this, new Object[]{m_root}, null, null);
	}

	public void setShowUnallocatedTypes(boolean showUnallocated) {
        m_extentLoader.setShowUnallocatedTypes(showUnallocated);
        m_allocatorLoader.setShowUnallocatedTypes(showUnallocated);
        m_transactionLoader.setShowUnallocatedTypes(showUnallocated);
        if(m_currentLoader != null) {
            m_root.clear();
            m_currentLoader.load();
            m_root.sortChildren();
            fireTreeStructureChanged(this, new Object[]{m_root}, null, null);
        }

	}

	public void setSortByValue(SortByValue sortByValue) {
		TypeNode.setSortByValue(sortByValue);
		// Resorts the existing root children under the new static TypeNode order without reloading
		// them.
		m_root.sortChildren();
		fireTreeStructureChanged(this, new Object[]{m_root}, null, null);
	}

	public void setView(ObjectBrowser.ViewType viewType) {
		// Choosing the extent view while it is already current first makes the extent loader
		// rescan types; an unrecognised view type keeps the previous loader.
		if (viewType == ObjectBrowser.ViewAllocator) {
			m_currentLoader = m_allocatorLoader;
		} else if (viewType == ObjectBrowser.ViewExtent) {
			if( m_currentLoader == m_extentLoader ) {
				m_extentLoader.rescanTypes();
			}
			m_currentLoader = m_extentLoader;
		} else if (viewType == ObjectBrowser.ViewTransaction) {
			m_currentLoader = m_transactionLoader;
		}
		// Clear first so the loader adds to an empty root, and sort before firing so listeners see
		// the final order.
		m_root.clear();
		m_currentLoader.load();
		m_root.sortChildren();
		fireTreeStructureChanged(this, new Object[]{m_root}, null, null);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		// Editing node values through the tree is not supported; any call throws.
		throw new RuntimeException("valueForPathChanged unsupported");
	}
	
	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices,
			Object[] children) {
		
			Object[] listeners = m_listeners.getListenerList();
			int numListeners = listeners.length;
			TreeModelEvent event = null;
			
			// EventListenerList keeps class and listener in alternating slots, so the loop steps
			// by two from the end, calling listeners in reverse order of registration and building
			// the event once, only if a matching listener exists.
			for (int lcv = numListeners - 2; lcv >= 0; lcv -= 2) {
				if (listeners[lcv] == TreeModelListener.class) {
					if (event == null) {
						event = new TreeModelEvent(source, path, childIndices, children);
					}
					((TreeModelListener)listeners[lcv + 1]).treeNodesChanged(event);
				}
			}
	}

	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices,
			Object[] children) {

		Object[] listeners = m_listeners.getListenerList();
		assert listeners != null : m_listeners;
		int numListeners = listeners.length;
		TreeModelEvent event = null;

		for (int lcv = numListeners - 2; lcv >= 0; lcv -= 2) {
			if (listeners[lcv] == TreeModelListener.class) {
				if (event == null) {
					event = new TreeModelEvent(source, path, childIndices, children);
				}
				((TreeModelListener)listeners[lcv + 1]).treeNodesInserted(event);
			}
		}
	}

	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices,
			Object[] children) {

		Object[] listeners = m_listeners.getListenerList();
		int numListeners = listeners.length;
		TreeModelEvent event = null;

		for (int lcv = numListeners - 2; lcv >= 0; lcv -= 2) {
			if (listeners[lcv] == TreeModelListener.class) {
				if (event == null) {
					event = new TreeModelEvent(source, path, childIndices, children);
				}
				((TreeModelListener)listeners[lcv + 1]).treeNodesRemoved(event);
			}
		}
	}

	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices,
			Object[] children) {

		Object[] listeners = m_listeners.getListenerList();
		assert listeners != null : listeners;
		int numListeners = listeners.length;
		TreeModelEvent event = null;

		for (int lcv = numListeners - 2; lcv >= 0; lcv -= 2) {
			if (listeners[lcv] == TreeModelListener.class) {
				if (event == null) {
					event = new TreeModelEvent(source, path, childIndices, children);
				}
				((TreeModelListener)listeners[lcv + 1]).treeStructureChanged(event);
			}
		}
	}

	private final ExtentLoader m_extentLoader;
	private final EventListenerList m_listeners = new EventListenerList();
	private final TransactionLoader m_transactionLoader;
	private final AllocatorLoader m_allocatorLoader;
	/**
	 * Null until the first setView; the filter setters skip rebuilding while it is null.
	 */
	private Loader m_currentLoader;
	private RootNode m_root;
}
