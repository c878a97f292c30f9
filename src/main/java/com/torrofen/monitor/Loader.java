/*
 * Contract for loading a browser tree, setting three type filters, and reacting to opened nodes.
 */
package com.torrofen.monitor;

interface Loader
{
    public void load();

    void setShowUnallocatedTypes(boolean v);

    void setShowGeneratedTypes(boolean v);

    void setShowIDLosTypes(boolean v);

    public void nodeOpened(BrowserNode node, int depthOfOpened);
}
