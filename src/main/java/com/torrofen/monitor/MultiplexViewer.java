/*
 * Switches between an object viewer and a hex viewer inside one card panel, driven by the
 * monitor's navigation events. Each event stores its target address, shows the hex card when the
 * address hint is BINARY and the object card otherwise, then passes the address to the viewer now
 * showing. Printing goes to whichever card is current.
 */
package com.torrofen.monitor;

import java.awt.CardLayout;
import java.io.PrintWriter;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Container which puts the object viewer and hex viewer in a CardLayout, so
 * that they can be switched interchangeably.
 * 
 */
public class MultiplexViewer extends JPanel implements NavigationListener
{
    private static final String _OBJECT_VIEWER = "ObjectViewer";
    private static final String _HEX_VIEWER = "HexViewer";

    private static final long serialVersionUID = 1L;
    private final Monitor m_monitor;
    /**
     * The cast holds because super(new CardLayout()) runs before field initializers are evaluated.
     */
    private final CardLayout m_layout = (CardLayout) getLayout();
    private final ObjectViewer m_ov;
    private final HexViewer m_hv;
    private String m_currentView;
    private Address m_currentAddress;

    public MultiplexViewer(final Monitor monitor)
    {
        super(new CardLayout());

        m_monitor = monitor;
        m_ov = new ObjectViewer(m_monitor);
        m_hv = new HexViewer(m_monitor);

        // Only the object viewer is wrapped in a scroll pane, with its vertical bar always shown;
        // the hex viewer is added directly.
        final JScrollPane sp = new JScrollPane(m_ov);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        add(sp, _OBJECT_VIEWER);
        add(m_hv, _HEX_VIEWER);
        m_currentView = _OBJECT_VIEWER;
        m_layout.show(this, m_currentView);
        m_monitor.addNavigationListener(this);
    }

    private void setObjectView()
    {
        m_currentView = _OBJECT_VIEWER;
        m_layout.show(this, m_currentView);
        m_ov.navigateTo(m_currentAddress);
    }

    private void setHexView()
    {
        m_currentView = _HEX_VIEWER;
        m_layout.show(this, m_currentView);
        m_hv.navigateTo(m_currentAddress);
    }

    @Override
    public void navigateTo(NavigationEvent nav)
    {
        // A null address selects the object view and is passed on to the object viewer as null.
        m_currentAddress = nav.getAddress();

        // binary content goes to the hex viewer, everything else to the object viewer
        if (m_currentAddress != null && m_currentAddress.getHint() == Address.ContentHint.BINARY)
            setHexView();
        else
            setObjectView();
    }

    public void printObject(PrintWriter w)
    {
        // m_currentView only ever holds one of the two card names, which the assert below checks.
        if (m_currentView.equals(_OBJECT_VIEWER))
            m_ov.printObject(w);
        else
        {
            assert m_currentView.equals(_HEX_VIEWER) : m_currentView;
            m_hv.printObject(w);
        }
    }
}
