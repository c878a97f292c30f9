package com.torrofen.monitor;

import java.util.EventListener;

/**
 * Interface used to notify components of navigation targets.
 * 
 */
public interface NavigationListener extends EventListener
{
    /**
     * Called for each navigation. The event does not reject a null address.
     */
    public void navigateTo(final NavigationEvent nav);
}
