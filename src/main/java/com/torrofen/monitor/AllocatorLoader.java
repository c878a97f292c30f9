/*
 * Builds the allocator view by walking the memory manager's allocation list and filing each offset
 * under a node for its type, which is added to the tree root the first time that type appears.
 * Address children are capped at GMaxInstances per type, while the instance count grows for every
 * allocation.
 */
package com.torrofen.monitor;

import java.util.HashMap;

public class AllocatorLoader implements Loader {
	private final Monitor m_monitor; 
	private final BrowserTreeModel m_model;
	/**
	 * Child cap per type node: when a node has exactly this many children a truncation marker is
	 * added, and address nodes are only added below it.
	 */
	public static final int GMaxInstances = 1024;

	AllocatorLoader(Monitor monitor, BrowserTreeModel model) {
		m_monitor = monitor;
		m_model = model;
	}
	
	@Override
	public void load() {
		// Maps each type to its node within one load, so a type gets a single root child; it is
		// cleared afterwards, so the next load builds new nodes.
		final HashMap<Type, TypeNode> typelist = new HashMap<Type, TypeNode>(128);
		final MemoryManager memMgr = m_monitor.getMemoryManager();
		try {
            memMgr.getAllocationList(new MemoryManager.AddressCallback() {
                @Override
                public void addOffset(long domain, long type, long offset) {
                    Type t = new Type(domain, type);
                    TypeNode n = typelist.get(t);
                    Address a = null;
                    if (n == null) {
                        String name = null;
                        try {
                            TypeDescriptor desc = memMgr.getTypeDescriptor(t);
                            name = desc.getName();
                            a = desc.getAddress();
                        } catch (DecodeException e) {
                            // ignore
                        }
                        // If the type descriptor can't be decoded, the node is still created, with
                        // a null name and address.
                        n = new TypeNode(m_monitor, t, name, a);
                        ((BrowserNode)m_model.getRoot()).add(n);
                        typelist.put(t, n);
                    }

                    int count = n.getChildCount(); 
                    if (count == GMaxInstances) {
                        n.add(new ScrollNode(m_model, Monitor.getResourceManager().getString("TRUNCATED"), 0));
                    }
                    if (count < GMaxInstances) {
                        Address addr = new Address(t, offset, Address.Encoding.SLOT);
                        n.add(new AddressNode(m_monitor, addr));
                    }
                    
                    // Counted for every offset, including those past the cap.
                    n.setNumInstances(n.getNumInstances() + 1);
                }
            });
		} catch (DecodeException e) {
          //it is ok to ignore the exception here
		}
		typelist.clear();

	}

	@Override
	public void nodeOpened(BrowserNode node, int index) {
		//no-op
	}

    @Override
    public void setShowIDLosTypes(boolean show) {
      //no-op
    }

    @Override
    public void setShowUnallocatedTypes(boolean show) {
      //no-op
    }

    @Override
    public void setShowGeneratedTypes(boolean show) {
      //no-op
    }

}
