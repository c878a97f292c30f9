/*
 * Stores a rectangle as four ints behind bean getters and setters, which lets the XML encoder of
 * OSPrefStream save and restore it; setBounds and getSize convert to and from AWT types.
 */
package com.torrofen.uipref;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * A window or pane rectangle stored with the options.
 */
public class OSWindowRectangle {
	private int m_x;
	private int m_y;
	private int m_width;
	private int m_height;

	public void setBounds(Rectangle r) {
		m_x = r.x;
		m_y = r.y;
		m_width = r.width;
		m_height = r.height;
	}

	public Dimension getSize() {
		return new Dimension(m_width, m_height);
	}

	public int getX() { return m_x; }
	public void setX(int x) { m_x = x; }
	public int getY() { return m_y; }
	public void setY(int y) { m_y = y; }
	public int getWidth() { return m_width; }
	public void setWidth(int width) { m_width = width; }
	public int getHeight() { return m_height; }
	public void setHeight(int height) { m_height = height; }
}
