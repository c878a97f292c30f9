/*
 * Holds three display settings for the editor, the tree font, the menu font and the Plastic theme,
 * as a serializable option. Each setter stores the new value and fires a property change carrying
 * the old and new values. Adding a listener at once replays all three current values to that
 * listener, so it starts in step with the stored settings.
 */
package com.torrofen.monitor;

import com.jgoodies.plaf.plastic.Plastic3DLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticTheme;
import com.torrofen.uipref.OSOption;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

public class RegEditGlobalOptions extends OSOption implements Serializable {
	final static String PROP_TREEFONT = "treeFont";
	final static String PROP_MENUFONT = "menuFont";
	final static String PROP_PLASTIC_THEME = "plasticTheme";
	private static final long serialVersionUID = 1L;
	/**
	 * Same 12 point plain font that RegEdit installs as its compact default.
	 */
	private Font m_treeFont = new Font(null, Font.PLAIN, 12); //default: very compact
	private Font m_menuFont = new Font(null, Font.PLAIN, 12); //default: very compact
	private PlasticTheme m_plasticTheme = Plastic3DLookAndFeel.createMyDefaultTheme();
	
	public Font getTreeFont() {
		return m_treeFont;
	}
	public void setTreeFont(Font treeFont) {
		final Font oldFont = m_treeFont;		
		m_treeFont = treeFont;
		firePropertyChange(PROP_TREEFONT, oldFont, m_treeFont);
	}
	public Font getMenuFont() {
		return m_menuFont;
	}
	public void setMenuFont(Font menuFont) {
		final Font oldFont = m_menuFont;		
		m_menuFont = menuFont;
		firePropertyChange(PROP_MENUFONT, oldFont, m_menuFont);
	}
	public PlasticTheme getPlasticTheme() {
		return m_plasticTheme;
	}
	public void setPlasticTheme(PlasticTheme val) {
		final PlasticTheme oldVal = m_plasticTheme;		
		m_plasticTheme = val;
		firePropertyChange(PROP_PLASTIC_THEME, oldVal, m_plasticTheme);		
	}
	/**
	 * The replay goes only to the new listener, each event with a null old value, in the order
	 * tree font, menu font, theme.
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		super.addPropertyChangeListener(pcl);
		// make sure the newly attached listener is activated initially
		PropertyChangeEvent evt = new PropertyChangeEvent(this, PROP_TREEFONT, null, m_treeFont);
		pcl.propertyChange(evt);
		evt = new PropertyChangeEvent(this, PROP_MENUFONT, null, m_menuFont);
		pcl.propertyChange(evt);
		evt = new PropertyChangeEvent(this, PROP_PLASTIC_THEME, null, m_plasticTheme);
		pcl.propertyChange(evt);
	}
}
