package com.torrofen.monitor;

import com.torrofen.monitor.types.TkEnum;
import com.torrofen.monitor.types.TkSlot;

/**
 * This class is an implementation of the slot class for enumerations.
 * 
 * @see Slot
 * @see DefaultSlot
 */
public class EnumSlot extends DefaultSlot {

	/**
	 * Creates the slot that correspond to the given type descriptor.
	 * 
	 * @param name
	 *            the name of the slot.
	 * @param manager
	 *            the manager of memory.
	 * @param address
	 *            the address of the slot data.
	 */
	public EnumSlot(String name, MemoryManager manager, Address address) {
		super(name, manager, address);
	}

	/**
	 * Creates the slot from a decoded slot.
	 * 
	 * @param manager
	 *            the manager of memory.
	 * @param slot
	 *            the decoded slot.
	 */
	public EnumSlot(MemoryManager manager, TkSlot slot) {
		super(manager, slot);
	}

	@Override
	/* (non-Javadoc)
	 * @see com.torrofen.monitor.DefaultSlot#decodeValue()
	 */
	protected SlotContent[] decodeValue() throws DecodeException {

		TypeDescriptor typeDescriptor = getMemoryManager()
				.getTypeDescriptor(getAddress().getType());

		// An enumeration decodes to exactly one TkEnum. The type descriptor maps its numeric value
		// to the displayed name.
		TkSlot[] content = getMemoryManager().decodeObject(
				getAddress());
		assert content.length == 1 : content.length;
		assert content[0] instanceof TkEnum : content[0];
		String value = typeDescriptor.getEnumName(((TkEnum) content[0])
				.getValue());

		return new SlotContent[] { new SlotContent(value) };
	}

}
