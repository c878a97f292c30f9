package com.torrofen.monitor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * This class is the default implementation of the {@link Slot} renderer.
 * 
 * @see Slot
 * @see SlotContent
 */
public class DefaultSlotRenderer extends JPanel implements
		TreeCellRenderer, ListCellRenderer<Component> {

	private static final long serialVersionUID = 1L;

	/**
	 * Dimensions used to return the preferred size.
	 */
	private Dimension m_dim = new Dimension(0, 0);

	/**
	 * The color of the contour of the node.
	 */
	private final Color m_outlineColor;

	/**
	 * The slot to draw.
	 */
	protected Slot m_slot;

	/**
	 * Creates this component.
	 */
	public DefaultSlotRenderer() {
		super();
		// With no layout manager, the size comes only from getPreferredSize and the contents are
		// painted, not added as children.
		setLayout(null);
		// The look-and-feel tree line color is used for the outline drawn around nodes with a line
		// break.
		m_outlineColor = UIManager.getColor("Tree.line");
		setBorder(BorderFactory
				.createEmptyBorder(1, 1, 1, 1));
		setFont(UIManager.getFont("Tree.font"));

	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		assert value instanceof Slot : value;

		// Set the slot to redraw
		m_slot = (Slot) value;
		return this;
	}

	@Override
	public Component getListCellRendererComponent(
			JList<? extends Component> list, Component value, int index,
			boolean isSelected, boolean cellHasFocus) {
		assert value instanceof Slot : value;

		// Set the slot to redraw
		m_slot = (Slot) value;
		return this;
	}

	/**
	 * This also lays out each content's offsets and size, which paintComponent and the editor's
	 * hit test read, so it must run for a slot before that slot is painted or clicked. For
	 * example, with 1-pixel insets, text 40 pixels wide gives a width of 42 and a height of ascent
	 * + descent + 2.
	 */
	@Override
	public Dimension getPreferredSize() {
		// Get the extend of this node
		Insets inset = getInsets();
		FontMetrics fm = getFontMetrics(getFont());

		// Reset the computed preferred size
		if (m_dim == null) {
			m_dim = new Dimension(inset.left + inset.right, inset.top
					+ inset.bottom);
		} else {
			m_dim.width = inset.left + inset.right;
			m_dim.height = inset.top + inset.bottom;
		}

		// Calculate the size of the item to display
		int nodeHeight = 0;
		int nodeWidth = 0;
		int bx = inset.left;
		int by = inset.top;
		if (m_slot != null) {
			for (SlotContent sc : m_slot.getSlotContent()) {
				// A new-line content moves the next items down by the tallest item of the finished
				// line and keeps the widest line as the width.
				if (sc.isNewLine()) {
					// Increase the node height
					by += nodeHeight;
					nodeHeight = 0;
					// Update the length
					nodeWidth = Math.max(nodeWidth, bx);
					bx = inset.left;
				} else {
					// Set the location of the slot content
					sc.setXOffset(bx);
					sc.setYOffset(by + inset.top);
					sc.setWidth(fm.stringWidth(sc.getValueAsString()) + 2);
					sc.setHeight(fm.getAscent() + fm.getDescent() + 2);
					sc.setBaseline(fm.getAscent());
					// Update the new location
					bx += sc.getWidth();
					int cHeight = sc.getHeight();
					nodeHeight = Math.max(nodeHeight, cHeight);
				}
			}
			// Final node height and width
			nodeHeight = nodeHeight + by;
			nodeWidth = Math.max(nodeWidth, bx);
			m_dim.height += nodeHeight;
			m_dim.width += nodeWidth;
		}
		// The same Dimension instance is returned on every call, so a kept reference changes on
		// the next call.
		return m_dim;
	}

	@Override
	public void paintComponent(Graphics g) {
		// The background is copied from the parent so the cell matches the tree behind it.
		setBackground(getParent().getBackground());
		super.paintComponent(g);

		if (m_slot == null) {
			return;
		}

		// Get the bounding
		Insets inset = getInsets();

		// Draw the contents
		boolean isLink = false;
		SlotContent[] content = m_slot.getSlotContent();
		for (SlotContent sc : content) {
			if (sc.isNewLine()) {
				// Any new-line content makes the node draw an outline.
				isLink = true;
			} else {
				// Draw background
				if (sc.getBackgroundColor() != null) {
					g.setColor(sc.getBackgroundColor());
					g.fillRect(sc.getXOffset(), sc.getYOffset(), sc.getWidth(),
							sc.getHeight());
				}
				// Draw foreground
				if (sc.getForegroundColor() != null) {
					g.setColor(sc.getForegroundColor());
				} else {
					g.setColor(Color.black);
				}
				// The 1-pixel shift matches the 2 pixels of padding added to each content's width
				// and height.
				g.drawString(sc.getValueAsString(), sc.getXOffset() + 1,
						sc.getYOffset() + sc.getBaseline() + 1);
			}
		}

		// Draw a link outside the node if necessary
		if (isLink == true) {
			Dimension size = getSize();

			g.setColor(m_outlineColor);
			int[] xPoints = new int[6];
			int[] yPoints = new int[6];

			// The outline starts at the first content's box, then runs out to the right and bottom
			// edges inside the insets.
			SlotContent sc = content[0];
			xPoints[0] = sc.getXOffset();
			yPoints[0] = sc.getYOffset();
			xPoints[1] = xPoints[0] + sc.getWidth() - 1;
			yPoints[1] = yPoints[0];
			xPoints[2] = xPoints[1];
			yPoints[2] = yPoints[1] + sc.getHeight() - 1;
			xPoints[3] = size.width - inset.right;
			yPoints[3] = yPoints[2];
			xPoints[4] = xPoints[3];
			yPoints[4] = size.height - inset.bottom;
			xPoints[5] = xPoints[0];
			yPoints[5] = yPoints[4];

			g.drawPolygon(xPoints, yPoints, 6);
		}
	}
}
