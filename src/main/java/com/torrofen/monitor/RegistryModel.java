/*
 * Swing tree model over RegistryKeyNode and RegistryValueNode wrappers. It rebuilds the whole node
 * tree from each root that the manager announces. Each edit asks the user, writes through the
 * manager first, and changes the node lists only when the write succeeds. It then fires the
 * matching TreeModelEvent with child indices taken from the key's keys-then-values order. Prompts
 * and error texts come from the RegEdit resource bundle.
 */
package com.torrofen.monitor;

import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * Tree model of the registry that the manager has open; rebuilt whenever it opens one, and empty
 * after an open that fails. The edit methods ask the user through JOptionPane and write through the
 * manager.
 */
public class RegistryModel implements TreeModel {
	private final JTree m_tree;
	private final RegistryManager m_manager;
	private final EventListenerList m_listeners = new EventListenerList();
	/**
	 * Null while no registry is open; getRoot then returns null and the tree shows nothing.
	 */
	private RegistryKeyNode m_root;

	public RegistryModel(JTree tree, RegistryManager manager) {
		m_tree = tree;
		m_manager = manager;
		m_manager.addPropertyChangeListener(e -> {
			// The whole node tree is rebuilt from the new root element, not patched.
			m_root = e.getNewValue() == null ? null : new RegistryKeyNode((Element) e.getNewValue());
			// A structure-changed event with the root as its path, or with a null path when the
			// open failed.
			fire(new TreeModelEvent(this, m_root == null ? null : new Object[] { m_root }), 3);
		});
	}

	public void addKey(TreePath path) {
		RegistryKeyNode key = (RegistryKeyNode) path.getLastPathComponent();
		String name = askName("KEY_NAME_PROMPT");
		if (name == null)
			return;
		try {
			// The file is written before the node is created, so a failed write leaves the node
			// tree untouched; the manager has already undone the DOM change.
			RegistryKeyNode node = new RegistryKeyNode(m_manager.addKey(key.getElement(), name));
			// The new key is appended to m_keys and so takes the index just before the values.
			// Example: with 2 keys and 3 values, it lands at index 2 and the values shift to 3 to
			// 5.
			key.m_keys.add(node);
			inserted(path, key, node);
		} catch (DecodeException e) {
			error(e);
		}
	}

	public void addValue(TreePath path) {
		RegistryKeyNode key = (RegistryKeyNode) path.getLastPathComponent();
		String name = askName("VALUE_NAME_PROMPT");
		if (name == null)
			return;
		// Unlike a name, an empty value is accepted; only a cancel returns null.
		String value = ask(MessageFormat.format(string("VALUE_PROMPT"), name), "");
		if (value == null)
			return;
		try {
			RegistryValueNode node = new RegistryValueNode(m_manager.addValue(key.getElement(), name, value));
			// The new value goes last among all children: with 2 keys and 3 values it gets index
			// 5.
			key.m_values.add(node);
			inserted(path, key, node);
		} catch (DecodeException e) {
			error(e);
		}
	}

	public void editValue(TreePath path) {
		RegistryValueNode node = (RegistryValueNode) path.getLastPathComponent();
		// The dialog starts with the current value text.
		String value = ask(MessageFormat.format(string("VALUE_PROMPT"), node.getName()), node.getValue());
		if (value == null)
			return;
		try {
			m_manager.setValue(node.getElement(), value);
			// The parent key is needed only to compute the child's index for treeNodesChanged.
			RegistryKeyNode key = (RegistryKeyNode) path.getParentPath().getLastPathComponent();
			fire(new TreeModelEvent(this, path.getParentPath(), new int[] { key.getIndexOfChild(node) },
					new Object[] { node }), 0);
		} catch (DecodeException e) {
			error(e);
		}
	}

	public void deleteKey(TreePath path) {
		delete(path, "DELETE_KEY_CONFIRM");
	}

	public void deleteValue(TreePath path) {
		delete(path, "DELETE_VALUE_CONFIRM");
	}

	private void delete(TreePath path, String confirmKey) {
		RegistryNode node = (RegistryNode) path.getLastPathComponent();
		if (!confirm(MessageFormat.format(string(confirmKey), node.getName())))
			return;
		RegistryKeyNode key = (RegistryKeyNode) path.getParentPath().getLastPathComponent();
		// The index is taken before removal; once the node is gone, getIndexOfChild would return
		// -1.
		int index = key.getIndexOfChild(node);
		try {
			m_manager.remove(node.getElement());
			// The node is removed from both lists; only the list that holds it changes.
			key.m_keys.remove(node);
			key.m_values.remove(node);
			fire(new TreeModelEvent(this, path.getParentPath(), new int[] { index }, new Object[] { node }), 2);
		} catch (DecodeException e) {
			error(e);
		}
	}

	private void inserted(TreePath path, RegistryKeyNode key, RegistryNode node) {
		fire(new TreeModelEvent(this, path, new int[] { key.getIndexOfChild(node) }, new Object[] { node }), 1);
		// Expands the parent so the new child is visible.
		m_tree.expandPath(path);
	}

	/**
	 * @return the name the user typed, or null when cancelled or empty: an empty name is refused.
	 */
	private String askName(String promptKey) {
		String name = ask(string(promptKey), "");
		// A name of only whitespace is refused too, but a name that is kept is returned untrimmed.
		return name == null || name.trim().isEmpty() ? null : name;
	}

	/**
	 * @return the text the user typed, or null when cancelled.
	 */
	protected String ask(String message, String initial) {
		// Protected, so a subclass can supply answers without a dialog. The dialog has no title
		// and no choice list, so the user types free text.
		return (String) JOptionPane.showInputDialog(m_tree, message, null, JOptionPane.QUESTION_MESSAGE, null,
				null, initial);
	}

	protected boolean confirm(String message) {
		return JOptionPane.showConfirmDialog(m_tree, message, string("WARNING_CAPTION_LABEL"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	private void error(DecodeException e) {
		// The exception message is a bundle key. Its text is formatted with the registry path as
		// argument {0}.
		JOptionPane.showMessageDialog(m_tree, MessageFormat.format(string(e.getMessage()), m_manager.getPath()),
				string("ERROR_CAPTION_LABEL"), JOptionPane.ERROR_MESSAGE);
	}

	private static String string(String key) {
		// Depends on RegEdit's resource manager being set before any prompt or error is shown.
		return RegEdit.getResourceManager().getString(key);
	}

	/**
	 * kind: 0 changed, 1 inserted, 2 removed, 3 structure changed.
	 */
	private void fire(TreeModelEvent event, int kind) {
		// getListeners returns an array, so a listener may remove itself while events are being
		// dispatched.
		for (TreeModelListener l : m_listeners.getListeners(TreeModelListener.class)) {
			if (kind == 0)
				l.treeNodesChanged(event);
			else if (kind == 1)
				l.treeNodesInserted(event);
			else if (kind == 2)
				l.treeNodesRemoved(event);
			else
				l.treeStructureChanged(event);
		}
	}

	public Object getRoot() {
		return m_root;
	}

	public Object getChild(Object parent, int index) {
		// Only keys are asked for children; values report as leaves, so the cast holds for the
		// tree's own calls.
		return ((RegistryKeyNode) parent).getChild(index);
	}

	public int getChildCount(Object parent) {
		return parent instanceof RegistryKeyNode ? ((RegistryKeyNode) parent).getChildCount() : 0;
	}

	public boolean isLeaf(Object node) {
		return ((RegistryNode) node).isLeaf();
	}

	public int getIndexOfChild(Object parent, Object child) {
		return parent instanceof RegistryKeyNode ? ((RegistryKeyNode) parent).getIndexOfChild(child) : -1;
	}

	/**
	 * In-place edits from the tree are ignored; values change only through editValue.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public void addTreeModelListener(TreeModelListener l) {
		m_listeners.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		m_listeners.remove(TreeModelListener.class, l);
	}
}
