package com.torrofen.monitor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.tree.TreeCellEditor;

/**
 * This class is the default implementation of the {@link Slot} editor.
 * 
 * @see Slot
 * @see SlotContent
 */
public class DefaultSlotEditor extends DefaultSlotRenderer implements
		TreeCellEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * The listeners of edit events.
	 */
	private final EventListenerList m_listenerList = new EventListenerList();

	/**
	 * The event object passed to the listeners, created lazily.
	 * 
	 * @see #fireEditingStopped()
	 * @see #fireEditingCancelled()
	 */
	private ChangeEvent m_changeEvent = null;

	/**
	 * The monitor used for this slot.
	 */
	private final Monitor m_monitor;

	/**
	 * Create this component.
	 * 
	 * @param monitor the monitor used for this slot.
	 */
	protected DefaultSlotEditor(Monitor monitor) {
		super();
		m_monitor = monitor;
		setBorder(BorderFactory
				.createLineBorder(Color.gray, 1));
		// The press, not the click, runs the content action, so a hit is handled on the first
		// press the editor component receives.
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				DefaultSlotEditor.this.mouseClicked(e);
			}
		});
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		// The edited value is the slot itself, because editing only triggers content actions and
		// never changes data.
		return m_slot;
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
	 */
	public boolean isCellEditable(EventObject evt) {
		// Only a single left-button click starts editing. Keyboard events, other buttons and
		// double clicks never make the cell editable.
		boolean isEditable = false;
		if (evt instanceof MouseEvent
				&& SwingUtilities.isLeftMouseButton((MouseEvent) evt)
				&& ((MouseEvent) evt).getClickCount() == 1) {
			isEditable = true;
		}
		return isEditable;
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
	 */
	public boolean shouldSelectCell(EventObject evt) {
		// Returning false leaves the tree selection unchanged when a click starts editing.
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#stopCellEditing()
	 */
	public boolean stopCellEditing() {
		fireEditingStopped();
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#cancelCellEditing()
	 */
	public void cancelCellEditing() {
		fireEditingCancelled();
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
	 */
	public void addCellEditorListener(CellEditorListener l) {
		// add a listener to the list
		m_listenerList.add(CellEditorListener.class, l);
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
	 */
	public void removeCellEditorListener(CellEditorListener l) {
		// remove the listener from the list
		m_listenerList.remove(CellEditorListener.class, l);
	}

	/**
	 * Notify thelisteners tjat the editing has been done.
	 */
	protected void fireEditingStopped() {
		// Get the listeners for this event
		Object[] listeners = m_listenerList.getListenerList();

		assert listeners != null : m_listenerList;

		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CellEditorListener.class) {
				// Lazily create the event:
				if (m_changeEvent == null) {
					// One event is shared by all notifications and by both stop and cancel, since
					// its source is always this editor.
					m_changeEvent = new ChangeEvent(this);
				}
				((CellEditorListener) listeners[i + 1])
						.editingStopped(m_changeEvent);
			}
		}
	}

	/**
	 * Notify thelisteners that the editing has been cancelled.
	 */
	protected void fireEditingCancelled() {
		// Get the listeners for this event
		Object[] listeners = m_listenerList.getListenerList();

		assert listeners != null : m_listenerList;

		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CellEditorListener.class) {
				// Lazily create the event:
				if (m_changeEvent == null) {
					m_changeEvent = new ChangeEvent(this);
				}
				((CellEditorListener) listeners[i + 1])
						.editingCanceled(m_changeEvent);
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.tree.TreeCellEditor#getTreeCellEditorComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int)
	 */
	public Component getTreeCellEditorComponent(JTree tree, Object tv,
			boolean isSelected, boolean expanded, boolean leaf, int row) {
		// With assertions disabled, a value that is not a Slot fails on the cast below.
		assert tv instanceof Slot : tv;
		// Set the slot to redraw
		m_slot = (Slot) tv;
		return this;
	}

	/**
	 * Process the clicking event the slot.
	 * 
	 * @param evt the event.
	 */
	private void mouseClicked(MouseEvent evt) {
		// Hit testing relies on offsets laid out by getPreferredSize for this same slot. Each
		// range is half-open, for example x from 10 up to 10 + 42 exclusive. If content rectangles
		// overlapped, each hit content would run its action.
		int x = evt.getX();
		int y = evt.getY();
		// Iterates on each objet contained in the node
		for (SlotContent sc : m_slot.getSlotContent()) {
			// Is the mouse clicked on the content ?
			if (x >= sc.getXOffset() && x < sc.getXOffset() + sc.getWidth()
					&& y >= sc.getYOffset()
					&& y < sc.getYOffset() + sc.getHeight()) {
				m_slot.contentAction(m_monitor, sc);
			}
		}
		// Editing always ends after a press, even when no content was hit, so the editor never
		// stays active.
		stopCellEditing();
	}
}
