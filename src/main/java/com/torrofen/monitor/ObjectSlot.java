/*
 * Builds the child list shown under one object address. The address slot chosen by the memory
 * manager comes first, followed by a partition label and one slot per role when the object's proxy
 * can be decoded. The constructor runs these steps in order, and roles are added only after the
 * partition step reports a full decode, so a decode failure leaves a shorter list instead of an
 * exception. Slots compare and hash by address alone.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkObjectReference;
import com.torrofen.monitor.types.TkOffset;
import com.torrofen.monitor.types.TkSlot;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ObjectSlot implements Slot {
	private ArrayList<Slot> m_children;
	private final SlotContent[] m_content;
	private final Address m_address;
	private MemoryManager m_memMgr;
	private String m_textRepresentation;
	private TypeDescriptor m_tdinfo;

	/**
	 * Placeholder root: children stay null, so it reports no children and counts as a leaf.
	 */
	public ObjectSlot(){
		m_address = new Address();
		m_content = new SlotContent[1];
		m_content[0] = new SlotContent("ROOT NODE");
		m_textRepresentation = "";
		
	}
	
	public ObjectSlot(MemoryManager memMgr, Address address) {
		m_memMgr = memMgr;
		m_address = address;
		m_children = new ArrayList<Slot>(11);
		m_content = new SlotContent[1];
		m_content[0] = new SlotContent("ROOT NODE");
		m_textRepresentation = address.toString();
		// Added before any decoding so the address stays shown even if every later step fails.
		m_children.add(createAddressSlot(null,m_address));
		
		try {
			m_tdinfo = m_memMgr.getTypeDescriptor(m_address.getType());
			addTextualName();
			boolean decoded = addPartition();
			if (decoded)
				addRoles();
		} catch (DecodeException e) {
			// Failed to decode, just show the address slot.
			e.printStackTrace();
		}
	}
	
	/**
	 * Instantiates the class the memory manager picks for the address through its (String,
	 * MemoryManager, Address) constructor; any reflective failure becomes an error label instead
	 * of propagating.
	 */
	private Slot createAddressSlot(String label, Address address) {
		try {
			return (Slot) m_memMgr
				.chooseSlotClass(address)
				.getConstructor(String.class, MemoryManager.class,  Address.class)
				.newInstance(label, m_memMgr, address);
		} catch (NoSuchMethodException | InstantiationException
				| IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			SlotContent content = new SlotContent(e);
			content.setError();
			return new LabelSlot(content);
		}
	}

	private void addTextualName() {
		m_textRepresentation = m_tdinfo.getName();
		// Drops the scope prefix, so "a::b::Order" becomes "Order (address)"; a name whose only
		// "::" sits at index 0 is kept whole.
		int tindx = m_textRepresentation.lastIndexOf("::");
		if (tindx > 0)
			m_textRepresentation = m_textRepresentation.substring(tindx + 2);
		m_textRepresentation += " (" + m_address.toString() + ")";
	}

	/* Returns true if we decoded everything. */
	private boolean addPartition() {
		try {
			if (!(m_address instanceof ObjectReference))
				return false;

			Address proxyAddress = m_memMgr
					.getProxyAddress((ObjectReference) m_address);
			if (!proxyAddress.isNavigatable())
				return false;

			TkSlot[] slots = m_memMgr.decodeObject(proxyAddress);
			TkOffset o = (TkOffset) m_memMgr.getSlot(proxyAddress.getType(),
					slots, "partitionOffset");
			// A null partition offset adds no label, yet the method still returns true so roles
			// are decoded.
			if (!o.getValue().isNull()) {
				Address partAddr = new Address(
						MemoryManager.DE_TYPEID_PARTITION, o.getValue()
								.getOffset(), Address.Encoding.SLOT);
				slots = m_memMgr.decodeObject(partAddr);
				// Slot 2 of the decoded partition object holds the address of its name string.
				String name = m_memMgr.decodeOSString(slots[2].getAddress())
						.getContents();
				SlotContent content = new SlotContent("Partition " + name,
						Color.blue, partAddr);
				m_children.add(new LabelSlot(content));
			}
			return true;
		} catch (DecodeException de) {
			System.out.println(de);
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}

		return false;
	}

	private void addRoles() {
		try {
			if (!(m_address instanceof ObjectReference))
				return;

			Address proxyAddress = m_memMgr
					.getProxyAddress((ObjectReference) m_address);
			if (!proxyAddress.isNavigatable())
				return;

			TypeDescriptor td = m_memMgr.getTypeDescriptor(m_address.getType());
			// The role sets sit at an offset derived from the proxy's offset, the type's key count
			// and its lock memory type.
			Address setsAddress = new Address(
					MemoryManager.OS_TYPEID_OBJ_SETS, m_memMgr
							.getSetsFromOffset(proxyAddress.getOffset(), td
									.getNumberKeys(), td.getLockMemoryType()),
					Address.Encoding.SLOT);

			TkSlot[] slots;
			
			// Each array element is decoded and its "ref" slot gives the object playing the role;
			// a failure part-way keeps the roles already added.
			for (Address roleAddr : m_memMgr.decodeOSArray(setsAddress)) {
				slots = m_memMgr.decodeObject(roleAddr);
				TkObjectReference oref = (TkObjectReference) m_memMgr
						.getSlot(roleAddr.getType(), slots, "ref");
				ObjectReference references = oref.getValue();
				String name = m_memMgr.getTypeDescriptor(references.getType())
						.getName();
				int tindx = name.lastIndexOf("::");
				if (tindx > 0)
					name = name.substring(tindx + 2);
				Slot slot = createAddressSlot("Role " + name,references);
				m_children.add(slot);
			}
		} catch (DecodeException de) {
			de.printStackTrace();
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}

	public int getChildCount() {
		return m_children == null ? 0 : m_children.size();
	}

	public boolean isLeaf() {
		return m_children == null || m_children.isEmpty();
	}

	public Slot getChildAt(int index) {
		return m_children.get(index);
	}

	public int getIndexOf(Slot slot) {
		return m_children.indexOf(slot);
	}

	public SlotContent[] getSlotContent() {
		return m_content;
	}

	public void contentAction(Monitor monitor, SlotContent sc) {
		// do nothing
	}

	public Address getAddress() {
		return m_address;
	}

	public String toString() {
		return m_textRepresentation;
	}

	/**
	 * Matches any Slot with an equal address, whatever its class; hashCode also uses only the
	 * address, keeping the two consistent.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof Slot))
			return false;
		return m_address.equals(((Slot)obj).getAddress());
	}

	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + (this.m_address != null ? this.m_address.hashCode() : 0);
		return hash;
	}
}
