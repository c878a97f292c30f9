package com.torrofen.monitor;

import java.util.Arrays;

/**
 * This class loads the extent of objects of a process.
 * 
 * @see #load()
 */
public class ExtentLoader implements Loader {

	/**
	 * The maximum number of instances loaded into a type node.
	 */
	private final static int _MAXIMUM_NUMBER_OF_INSTANCES = 1000;

	/**
	 * if true then the generated types of IDL are shown in the tree.
	 */
	private boolean m_showGeneratedTypes;

	/**
	 * if true then the IDL OS type are shown in the tree.
	 */
	private boolean m_showIDLosTypes;

	/**
	 * If true then types without any instance allocated are shown.
	 */
	private boolean m_showUnallocatedTypes;

	/**
	 * The monitor of the process.
	 */
	private final Monitor m_monitor;

	/**
	 * The tree model that contains the objects.
	 */
	private final BrowserTreeModel m_model;

	/**
	 * Build the loader.
	 * 
	 * @param monitor
	 *            the monitor.
	 * @param model
	 *            the tree model that contains the objects.
	 */
	ExtentLoader(Monitor monitor, BrowserTreeModel model) {
		super();
		m_monitor = monitor;
		m_model = model;
		// Generated types are not shown by default
		m_showGeneratedTypes = false;
		// IDL os types are not shown by default
		m_showIDLosTypes = false;
	}

	/**
	 * Scans the type again.
	 */
	public void rescanTypes() {
		MemoryManager memoryManager = m_monitor.getMemoryManager();
		try {
			// A failed rescan is ignored and the caller gets no notice.
			memoryManager.scanTypes();
		} catch (DecodeException e) {
			// Ignored
		}
	}

	@Override
	public void load() {

		MemoryManager memoryManager = m_monitor.getMemoryManager();
		Type[] tms = memoryManager.getRegisteredTypes().toArray(new Type[0]);
		for (Type type : tms) {
			try {
				TypeDescriptor tm = memoryManager.getTypeDescriptor(type);

				// Do I add generated/IDL OS type to the tree
				if ((m_showIDLosTypes == false && tm.isIdlOsType())
						|| (m_showGeneratedTypes == false && !tm.isEntity()))
				{
					continue;
				}

				// Get the number of instances
				long newNumInstances = getNumInstances(type);
				// m_showUnallocatedTypes starts false, so types with no instances are hidden. A
				// type whose count cannot be decoded counts as zero.
				if (m_showUnallocatedTypes == false && newNumInstances == 0) {
					continue;
				}

				// Create and add a new node to the model
				TypeNode typeNode;
				// Java types are checked first, then IDL OS types, and everything else gets a
				// generated-type node.
				if (tm.isJavaType()) {
					typeNode = new TypeNodeJava(m_monitor, type, tm.getName(),
							tm.getAddress());
				} else if (tm.isIdlOsType()) {
					typeNode = new TypeNode(m_monitor, type, tm.getName(),
							tm.getAddress());
				} else {
					typeNode = new TypeNodeGend(m_monitor, type, tm.getName(),
							tm.getAddress());
				}
				// Add to the root node and update the model
				((BrowserNode) m_model.getRoot()).add(typeNode);
				// Update the displayed number of instances
				typeNode.setNumInstances(newNumInstances);

			} catch (DecodeException ignore) {
				// Do nothing and continue
			}
		}
	}

	@Override
	public void nodeOpened(BrowserNode node, int index) {
		MemoryManager memoryManager = m_monitor.getMemoryManager();
		// Check the node is a type node
		if (node instanceof TypeNode == false) {
			return;
		}

		// Recreate the children of the node
		TypeNode typeNode = (TypeNode) node;
		// The children are cleared so that reopening rebuilds the node instead of appending
		// duplicates.
		typeNode.clear();

		// Calculate the size extent of this class
		Type type = ((Type) node.getValue());
		long numberInstances = getNumInstances(type);
		typeNode.setNumInstances(numberInstances);

		// Calculate the beginning of the extent to fetch
		long size = _MAXIMUM_NUMBER_OF_INSTANCES;
		long beginFetch = index;
		if (beginFetch > numberInstances - size) {
			beginFetch = numberInstances - size;
		}
		if (beginFetch < 0) {
			beginFetch = 0;
		}

		// Is a Scrolling Up node required ?
		if (beginFetch > 0) {
			// The scroll-up node points one page of 1000 before index.
			typeNode.add(new ScrollNode(m_model, Monitor.getResourceManager()
					.getString("SCROLL_UP"), index - _MAXIMUM_NUMBER_OF_INSTANCES));
		}

		try {
			ObjectReference[] oas = memoryManager.getObjectExtent(type, (int) beginFetch,
					(int) size);
			// Only an extent that fits in one page is sorted. Paged slices keep the order
			// getObjectExtent returns.
			if (numberInstances <= size) {
				Arrays.sort(oas);
			}

			// Process each reference
			for (ObjectReference oa : oas) {
				node.add(new AddressNode(m_monitor, oa));
			}
		} catch (DecodeException e) {
			// The failure is shown as a row; acting on it loads the page again.
			typeNode.add(new ScrollNode(m_model, e.getMessage(), index));
		}

		// Is a Scrolling Down node required ?
		if (numberInstances > index + size) {
			typeNode.add(new ScrollNode(m_model, Monitor.getResourceManager()
					.getString("SCROLL_DOWN"), index + _MAXIMUM_NUMBER_OF_INSTANCES));
		}
	}

	/**
	 * Gets the number of instances of the type.
	 * 
	 * @param type
	 *            the type.
	 * @return the number of instances.
	 */
	private long getNumInstances(Type type) {
		MemoryManager memoryManager = m_monitor.getMemoryManager();
		try {
			TypeDescriptor tm = memoryManager.getTypeDescriptor(type);
			return tm.getNumberInstances();
		} catch (DecodeException e) {
			return 0;
		}
	}

	@Override
	public void setShowIDLosTypes(boolean showIt) {
		m_showIDLosTypes = showIt;
	}

	@Override
	public void setShowGeneratedTypes(boolean showIt) {
		m_showGeneratedTypes = showIt;
	}

	@Override
	public void setShowUnallocatedTypes(boolean showIt) {
		m_showUnallocatedTypes = showIt;
	}

}
