/*
 * Bean of user-wide display options: viewer and menu fonts, history depth and the Plastic
 * look-and-feel theme. Each setter stores the new value and then fires a property change with the
 * old and new values through the inherited OSOption support. New listeners are primed at
 * registration with the current fonts and theme, so they can apply them without reading the
 * getters first.
 */
package com.torrofen.monitor;

import com.jgoodies.plaf.plastic.Plastic3DLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticTheme;
import com.torrofen.uipref.OSOption;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

public class MonitorGlobalOptions extends OSOption implements Serializable
{
    public static final String PROP_VIEWERFONT = "viewerFont";
    public static final String PROP_MENUFONT = "menuFont";
    public static final String PROP_HISTORYDEPTH = "historyDepth";
    public static final String PROP_PLASTIC_THEME = "plasticTheme";

    /**
     * Starting value for m_historyDepth, autoboxed into its Integer field.
     */
    private static final int _DEFAULT_HISTORY_DEPTH = 20;
    private static final long serialVersionUID = 1L;
    /**
     * A null family name makes Font fall back to its default family; both fonts start plain at 12
     * points.
     */
    private Font m_viewerFont = new Font(null, Font.PLAIN, 12);
    private Font m_menuFont = new Font(null, Font.PLAIN, 12);
    private Integer m_historyDepth = _DEFAULT_HISTORY_DEPTH;
    private PlasticTheme m_plasticTheme;

    public MonitorGlobalOptions()
    {
        super();
        // The theme is taken from the look-and-feel's default theme each time an options object is
        // constructed.
        m_plasticTheme = Plastic3DLookAndFeel.createMyDefaultTheme();
    }

    public Font getViewerFont()
    {
        return m_viewerFont;
    }

    public void setViewerFont(final Font newVal)
    {
        final Font old = m_viewerFont;
        m_viewerFont = newVal;
        firePropertyChange(PROP_VIEWERFONT, old, newVal);
    }

    public Font getMenuFont()
    {
        return m_menuFont;
    }

    public void setMenuFont(final Font newVal)
    {
        final Font old = m_menuFont;
        m_menuFont = newVal;
        firePropertyChange(PROP_MENUFONT, old, newVal);
    }

    public Integer getHistoryDepth()
    {
        return m_historyDepth;
    }

    public void setHistoryDepth(final Integer newVal)
    {
        final Integer old = m_historyDepth;
        m_historyDepth = newVal;
        firePropertyChange(PROP_HISTORYDEPTH, old, newVal);
    }

    public PlasticTheme getPlasticTheme()
    {
        return m_plasticTheme;
    }

    public void setPlasticTheme(final PlasticTheme newVal)
    {
        final PlasticTheme old = m_plasticTheme;
        m_plasticTheme = newVal;
        firePropertyChange(PROP_PLASTIC_THEME, old, m_plasticTheme);
    }

    @Override
    public void addPropertyChangeListener(final PropertyChangeListener l)
    {
        // Registers the listener first and then replays synthetic events, each with a null old
        // value, for viewer font, menu font and theme, in that order.
        super.addPropertyChangeListener(l);
        // History depth is not replayed here, so a new listener learns of it only through a later
        // setHistoryDepth call.
        l.propertyChange(new PropertyChangeEvent(this, PROP_VIEWERFONT, null, m_viewerFont));
        l.propertyChange(new PropertyChangeEvent(this, PROP_MENUFONT, null, m_menuFont));
        l.propertyChange(new PropertyChangeEvent(this, PROP_PLASTIC_THEME, null, m_plasticTheme));
    }
}
