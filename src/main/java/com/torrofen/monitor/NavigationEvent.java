/*
 * Event carrying the address that a navigation targets, plus its source; the address is fixed at
 * construction, and null is not rejected.
 */
package com.torrofen.monitor;

import java.util.EventObject;

public class NavigationEvent extends EventObject
{
    private final Address m_address;
    private static final long serialVersionUID = 1L;

    public NavigationEvent(final Object source, final Address address)
    {
        super(source);
        m_address = address;
    }

    public Address getAddress()
    {
        return m_address;
    }
}
