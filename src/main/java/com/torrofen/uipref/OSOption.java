/*
 * Gives option beans property change support. Listeners such as Monitor register here, and
 * subclass setters call firePropertyChange.
 */
package com.torrofen.uipref;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the option beans that OSPrefManager stores. Subclasses fire an event from each setter.
 */
public class OSOption {
	/**
	 * Transient, so serializing an option leaves out its registered listeners.
	 */
	private final transient PropertyChangeSupport m_props = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		m_props.addPropertyChangeListener(listener);
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		// PropertyChangeSupport sends no event when the old and new values are equal and non-null.
		m_props.firePropertyChange(name, oldValue, newValue);
	}
}
