/*
 * Shows the monitored store as a single-selection tree over a BrowserTreeModel, drawn by a
 * renderer that paints each row itself at one fixed size and colours it by node kind. Selecting a
 * row hands its path to that node's action. Expanding a row asks the model to open it while the
 * monitor is marked busy. Display options go straight to the model, navigation events can clear a
 * selection that no longer matches, and a change of the global viewer font is pushed into the
 * renderer and the tree.
 */
package com.torrofen.monitor;

import com.torrofen.uipref.OSPrefManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ObjectBrowser extends JPanel implements NavigationListener,
		PropertyChangeListener {
	/* Identifies one of the views the browser can show. */
	protected static class ViewType {
		/**
		 * Private, so the three constants below are the only instances and views are told apart by
		 * reference.
		 */
		private ViewType() {
		}
	}

	public static final ViewType ViewAllocator = new ViewType();
	public static final ViewType ViewExtent = new ViewType();
	public static final ViewType ViewTransaction = new ViewType();

	private static final long serialVersionUID = 1L;
	private final Monitor m_monitor;
	private final BrowserTreeModel m_model;
	private final JTree m_jtree;
	private final FastCellRenderer m_cellRenderer;


	/**
	 * Each option setter here only forwards its value to the model.
	 */
	public void setShowGeneratedTypes(boolean b) {
		m_model.setShowGeneratedTypes(b);
	}
	
	public void setShowIDLosTypes(boolean b) {
		m_model.setShowIDLosTypes(b);
	}
	
	public void setShowUnallocatedTypes(boolean b) {
		m_model.setShowUnallocatedTypes(b);
	}
	
	public void setSortByValue(SortByValue v) {
		m_model.setSortByValue(v);
	}

	public void setView(ViewType v) {
		m_model.setView(v);
	}
	
	public void setShowTypeIds(boolean showTypeIds) {
		m_model.setShowTypeIds(showTypeIds);
	}

	public void setShowCardinality(boolean showCardinality) {
		m_model.setShowCardinality(showCardinality);
	}

	public ObjectBrowser(final Monitor monitor) {
		super(new BorderLayout());
		m_monitor = monitor;
		m_model = new BrowserTreeModel(m_monitor);

		m_jtree = new JTree(m_model);
		// Paired with the renderer's fixed preferred size, so rows need not be measured one by
		// one.
		m_jtree.setLargeModel(true);
		m_jtree.putClientProperty("JTree.lineStyle", "Angled");
		m_jtree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_jtree.setRootVisible(false);
		m_jtree.setShowsRootHandles(true);
		m_cellRenderer = new FastCellRenderer(); 
		m_jtree.setCellRenderer(m_cellRenderer);

		m_jtree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				// Only added paths run an action, so the clearSelection in navigateTo, which only
				// removes a path, triggers nothing.
				if (e.isAddedPath()) {
					((BrowserNode) e.getPath().getLastPathComponent())
							.action(e.getPath());
				}
			}
		});

		m_jtree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeCollapsed(TreeExpansionEvent event) {
				return;
			}

			public void treeExpanded(TreeExpansionEvent event) {
				// Busy is raised before and lowered after the model opens the expanded path.
				m_monitor.busy(true);
				m_model.nodeOpened(event.getPath(), 0);
				m_monitor.busy(false);
			}
		});

		// At this point the tree's renderer is the FastCellRenderer set above, so the wrapper
		// sends ScrollNode rows to one reused button and every other value to FastCellRenderer.
		final TreeCellRenderer dcr = m_jtree.getCellRenderer();
		m_jtree.setCellRenderer(new TreeCellRenderer() {

			private JButton m_button;

			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				if (value instanceof ScrollNode) {
					if (m_button == null) {
						m_button = new JButton();
						SwingUtilities.updateComponentTreeUI(m_button);
					}
					m_button.setText(value.toString());
					return m_button;
				} else {
					return dcr.getTreeCellRendererComponent(tree, value,
							selected, expanded, leaf, row, hasFocus);
				}
			}

		});

		add(new JScrollPane(m_jtree), BorderLayout.CENTER);

		((MonitorGlobalOptions) OSPrefManager.getDefault().getUserOption(
				"com.torrofen.monitor.MonitorGlobalOptions"))
				.addPropertyChangeListener(this);

		m_monitor.addNavigationListener(this);
	}

	private static final Color _JAVA_TYPE_COLOR = new Color(19, 136, 216);
	private static final Color _GENERATED_TYPE_COLOR = new Color(84,84,84);

	public void navigateTo(NavigationEvent nEvent) {
		TreePath path = m_jtree.getSelectionPath();
		if (path != null) {
			Object o = ((BrowserNode) path.getLastPathComponent()).getValue();
			// A selection is kept when its value is not an Address or equals the navigation
			// target; only a different address is deselected.
			if (o instanceof Address && !o.equals(nEvent.getAddress())) {
				m_jtree.clearSelection();
			}
		}
	}

	/**
	 * Draws a row's text directly with cached metrics instead of laying out a label; one instance
	 * serves all rows, so each call overwrites the text and colours used by the next paint.
	 */
	private class FastCellRenderer extends JPanel implements TreeCellRenderer {
		private static final long serialVersionUID = 1L;
		private static final int _BORDER_WIDTH = 2;

		private final Color m_selectedBackgroundColor;
		private final Color m_selectedForegroundColor = UIManager
				.getColor("Tree.selectionForeground");
		private int m_baseline;
		private int m_height;
		private int m_width;
		private Dimension m_dimension;
		private String m_text;

		FastCellRenderer() {
			super();
			m_selectedBackgroundColor = UIManager
					.getColor("Tree.selectionBackground");
			calculateMetrics();
		}

		public void setFont(Font font) {
			super.setFont(font);
			calculateMetrics();
		}

		private void calculateMetrics() {
			FontMetrics fontMetrics = getFontMetrics(getFont());
			// Metrics pad the text by the border on each side: with ascent 12, height 16 and an
			// 'm' 8 pixels wide, the baseline is 14, the height 20 and the width 8*1024+4 = 8196,
			// so long rows are not cut short.
			m_baseline = fontMetrics.getAscent() + _BORDER_WIDTH;
			m_height = fontMetrics.getHeight() + _BORDER_WIDTH * 2;
			m_width = fontMetrics.charWidth('m') * 1024 + _BORDER_WIDTH * 2;
			m_dimension = new Dimension(m_width, m_height);
		}

		public Dimension getPreferredSize() {
			return m_dimension;
		}

		public void paint(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(getForeground());
			g.drawString(m_text, _BORDER_WIDTH, m_baseline);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			m_text = value.toString();

			// Selected rows take the look-and-feel selection colours; otherwise the foreground
			// depends on the node kind.
			if (selected) {
				setBackground(m_selectedBackgroundColor);
				setForeground(m_selectedForegroundColor);
			} else {
				setBackground(tree.getBackground());
				if (value instanceof AddressNode) {
					boolean hasPage = false;
					Address addr = (Address) ((BrowserNode) value).getValue();
					// An object reference with a page is green for a read image and red for a
					// write image; any other address, or one without a page, gets the slot offset
					// colour.
					if (addr instanceof ObjectReference) {
						final ObjectReference objRef = (ObjectReference) addr;
						if (objRef.getPageAddress() != null) {
							long pageType = objRef.getPageType();
							if (pageType == MemoryManager.ReadImage) {
								setForeground(new Color(50, 150, 0));
							} else {
								assert pageType == MemoryManager.WriteImage;
								setForeground(Color.red);
							}
							hasPage = true;
						}
					}
					if (!hasPage) {
						setForeground(DefaultSlot.OFFSET_COLOR);
					}
				} else if (value instanceof TypeNodeJava) {
					setForeground(_JAVA_TYPE_COLOR);
				} else if (value instanceof TypeNodeGend) {
					setForeground(_GENERATED_TYPE_COLOR);
				} else {
					setForeground(tree.getForeground());
				}
			}
			return this;
		}
	}

	public void propertyChange(PropertyChangeEvent pce) {
		// Only the viewer font is handled; the renderer is updated too because it sizes rows from
		// its own font, not the tree's.
		if (pce.getPropertyName().equals("viewerFont")) {
			m_cellRenderer.setFont((Font) pce.getNewValue());
			m_jtree.setFont((Font) pce.getNewValue());
		}
	}
}
