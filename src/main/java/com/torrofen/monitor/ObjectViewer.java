/*
 * Shows the slots of one address in an editable tree and remembers, per address, which rows were
 * expanded, so that returning to an address reopens them. navigateTo saves the current expansion,
 * switches the model, opens the top rows and then reapplies any saved paths. printObject writes
 * the same tree as tab-indented text.
 */
package com.torrofen.monitor;

import com.torrofen.uipref.OSPrefManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ObjectViewer extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private Address m_currentAddress;	
	private final Monitor m_monitor;
	private final SlotModel m_model;
	private final JTree m_jtree;
	private final DefaultSlotRenderer m_renderer;
	private final DefaultSlotEditor m_editor;
	private final HashMap<Address, TreePath[]> m_history;
	
	public ObjectViewer(Monitor monitor) {
		super(new BorderLayout());
		m_monitor = monitor;
		m_jtree = new JTree();
		m_model = new SlotModel(m_monitor.getMemoryManager());
		m_jtree.setModel(m_model);
		m_jtree.putClientProperty("JTree.lineStyle", "Angled");
		m_jtree.setEditable(true);		
		m_jtree.setRootVisible(false);
		add(m_jtree, BorderLayout.CENTER);
		m_renderer = new DefaultSlotRenderer();		
		m_jtree.setCellRenderer(m_renderer);
		m_editor = new DefaultSlotEditor(m_monitor);
		m_jtree.setCellEditor(m_editor);
		
		((MonitorGlobalOptions)OSPrefManager.getDefault().getUserOption("com.torrofen.monitor.MonitorGlobalOptions")).
				addPropertyChangeListener(this);
		m_history = new HashMap<Address, TreePath[]>();
	}


	public void navigateTo(Address addr) {
		if (m_jtree.isEditing())
			m_jtree.stopEditing();
		
		// Counts expanded rows first so the array holds exactly one entry per expanded row in
		// top-to-bottom order, which puts parents before their children.
		if (m_currentAddress != null){
			int count=0;
			for (int i=0; i<m_jtree.getRowCount(); i++){
				if (m_jtree.isExpanded(i))
					count++;
			}
			TreePath[] path=new TreePath[count];
			int pos=0;
			for (int i=0; i<m_jtree.getRowCount(); i++){
				if (m_jtree.isExpanded(i)){
					path[pos++]=m_jtree.getPathForRow(i);
				}	
			}	
			m_history.put(m_currentAddress, path);
		}else{
			// With no previous address, the whole history is dropped.
			m_history.clear();
		}
		
		m_model.navigateTo(addr);
		m_currentAddress=addr;
		
		// Walks upward so rows inserted by an expansion land below the loop and are not revisited;
		// only rows visible once the model has switched get opened.
		for (int i=m_jtree.getRowCount (); i>= 0; i--)
			m_jtree.expandRow(i);
		
		if (m_currentAddress != null){
			TreePath[] paths=m_history.get(m_currentAddress);			
			if (paths != null){
				TreePath p = null;
				boolean found = false;
				for (int i=0; i<paths.length; i++){
					found = false;
					p=paths[i];
					// A saved path is expanded only when it is already a visible row; since
					// parents come first, expanding one makes its children's saved paths visible
					// in later passes. TreePath equality compares nodes with equals, so new nodes
					// can match saved ones.
					for (int k=0; k<m_jtree.getRowCount(); k++){
						if (m_jtree.getPathForRow(k).equals(p)){
							found = true;
							break;
						}
					}					
					if (found)
						m_jtree.expandPath(p);					
				}
			}
		}
	}

	public void printObject(PrintWriter out) {
		Slot root = (Slot) m_model.getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			dumpSlotRecursive(out, 0, root.getChildAt(i));
		}
		out.println("");
		out.flush();
	}

	private void dumpSlotRecursive(PrintWriter out, int tabs, Slot slot) {
		SlotContent[] scs = slot.getSlotContent();
		boolean isNewLine = true;

		// Indentation is written at the start of each output line, so a piece following a newline
		// marker at depth 2 starts with two tabs.
		for (SlotContent sc : scs) {
			if (isNewLine) {
				for (int i = 0; i < tabs; i++) {
					out.print("\t");
				}
				isNewLine = false;
			}
			if (sc.isNewLine()) {
				out.println("");
				isNewLine = true;
				continue;
			}
			out.print(sc.getValueAsString());
		}

		out.println("");
		out.flush();
		for (int i = 0; i < slot.getChildCount(); i++) {
			dumpSlotRecursive(out, tabs + 1, slot.getChildAt(i));
		}
	}

	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName().equals("viewerFont")) {
			m_renderer.setFont((Font) event.getNewValue());
			m_editor.setFont((Font) event.getNewValue());
			m_jtree.setFont((Font) event.getNewValue());
		}
	}
}
