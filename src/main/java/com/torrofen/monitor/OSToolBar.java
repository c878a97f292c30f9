/*
 * Toolbar whose add(Action) builds an icon-only button with the action's name as its tooltip. A
 * per-button listener then keeps the button in step with later changes to the action's name,
 * enabled state and icon.
 */
package com.torrofen.monitor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class OSToolBar extends JToolBar
{
    private static final long serialVersionUID = 1L;

    public OSToolBar(int orientation)
    {
        super(orientation);
    }

    @Override
    public JButton add(Action a)
    {
        // Built from the icon alone; a missing SMALL_ICON gives a button with no icon, and a
        // non-Icon value fails the cast.
        JButton b = new JButton((Icon) a.getValue(Action.SMALL_ICON));
        b.setEnabled(a.isEnabled());
        b.addActionListener(a);
        b.setToolTipText((String) a.getValue(Action.NAME));
        add(b);
        // The action keeps this listener, and the listener keeps the button, so the button stays
        // reachable for as long as the action is.
        a.addPropertyChangeListener(new OSToolBarListener(b));
        return b;
    }

    private static class OSToolBarListener implements PropertyChangeListener
    {
        private final AbstractButton m_button;

        OSToolBarListener(AbstractButton b)
        {
            m_button = b;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            String propertyName = e.getPropertyName();
            if (propertyName.equals(Action.NAME))
            {
                String text = (String) e.getNewValue();
                m_button.setToolTipText(text);
                m_button.repaint();
            }
            else if (propertyName.equals("enabled"))
            {
                // The new value is unboxed directly, so a null value here would throw.
                Boolean enabledState = (Boolean) e.getNewValue();
                m_button.setEnabled(enabledState.booleanValue());
                m_button.repaint();
            }
            else if (propertyName.equals(Action.SMALL_ICON))
            {
                Icon icon = (Icon) e.getNewValue();
                m_button.setIcon(icon);
                // Invalidated before the repaint because a new icon can change the button's
                // preferred size.
                m_button.invalidate();
                m_button.repaint();
            }
        }
    }
}
