package com.torrofen.monitor;

import com.torrofen.monitor.types.TkSlot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;

/**
 * This class is an implementation of the slot class for a multi-dimensional
 * array with a fixed size dimension.
 * 
 * @see Slot
 * @see DefaultSlot
 */
public class FixedArraySlot extends DefaultSlot {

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
	public FixedArraySlot(String name, MemoryManager manager, Address address) {
		super(name, manager, address);
	}

	/**
	 * Creates the slot from a decoded slot.
	 * 
	 * @param manager
	 *            the manager of memory.
	 * @param tm
	 *            the decoded slot.
	 */
	public FixedArraySlot(MemoryManager manager, TkSlot tm) {
		super(manager, tm);
	}

	/**
	 * An offset of a byte position.
	 * 
	 */
	private class ArrayOffset {
		/**
		 * This mutable holder lets recursive calls advance the byte position their caller
		 * continues from.
		 */
		public long offset = 0;
	}

	@Override
	/* (non-Javadoc)
	 * @see com.torrofen.monitor.DefaultSlot#decodeValue()
	 */
	protected SlotContent[] decodeValue() throws DecodeException {

		Address address = getAddress();

		// In SLOT encoding the slot holds a length word giving an offset, and the data starts
		// after two length words. With a SerialLengthSize of 8 and a stored 100, the data starts
		// at 116.
		if (getAddress().getDataEncoding() == Address.Encoding.SLOT) {

			// Compute the address of the serailized data
			ByteBuffer bb = ByteBuffer.wrap(getMemoryManager().readMemory(
					getAddress(), MemoryManager.SerialLengthSize));
			// Length words are read in the platform's native byte order.
			bb.order(ByteOrder.nativeOrder());
			long offset = bb.getLong() + 2
					* MemoryManager.SerialLengthSize;

			address = new Address(getAddress().getType(), offset,
					Address.Encoding.SERIALIZED);
		}

		// Gets the type for the whole type
		TypeDescriptor tmTk = getMemoryManager().getTypeDescriptor(
				address.getType());
		assert tmTk != null : address;

		// Calculate the dimension of the array
		Integer[] dimensions = tmTk.getArrayDimensions();
		// An array with no dimension is reported as a decode error rather than shown empty.
		if (dimensions.length <= 0) {
			throw new DecodeException(MessageFormat.format(Monitor
					.getResourceManager().getString("ERROR_NO_DIMENSION"),
					new Object[] { getAddress().getType() }));
		}

		// Get the type of the object
		Type containedType = tmTk.getContainedType();

		// Gets the type descriptor of the contained type
		TypeDescriptor containedTypeTM = getMemoryManager()
				.getTypeDescriptor(containedType);

		// Entities are stored as object references
		if (containedTypeTM.isEntity()) {
			// Entity elements are stored as object references, so the element name and size come
			// from the reference type.
			containedType = MemoryManager.DSE_TYPEID_OBJREF;
			containedTypeTM = getMemoryManager()
					.getTypeDescriptor(containedType);
		}

		// Set the type of the data over whole thearray
		address.setType(containedType);

		// Iterates on the dimension of the array
		SlotContent[] scs = new SlotContent[dimensions.length * 3 + 1];
		int idx = 0;
		scs[idx++] = new SlotContent(containedTypeTM.getName(),
				TYPE_DESCRIPTOR_COLOR, containedTypeTM.getAddress());
		for (Integer d : dimensions) {
			scs[idx++] = new SlotContent("[", TYPE_DESCRIPTOR_COLOR,
					containedTypeTM.getAddress());
			scs[idx++] = new SlotContent(d, TYPE_DESCRIPTOR_COLOR,
					containedTypeTM.getAddress());
			scs[idx++] = new SlotContent("]", TYPE_DESCRIPTOR_COLOR,
					containedTypeTM.getAddress());
		}

		// Create the subnode iterating on the dimension of the object
		m_children = processDimension(address, dimensions, new ArrayOffset());
		return scs;
	}

	/**
	 * Process the given dimensions.
	 * 
	 * @param address
	 *            the address of this object.
	 * @param dims
	 *            all dimension.
	 * @param offset
	 *            the byte offset of the current dimension.
	 * @return the built slot.
	 */
	private Slot[] processDimension(Address address, Integer[] dims,
			ArrayOffset offset) throws DecodeException {

		// Gets the type descriptor of the current type
		Type containedType = address.getType();
		TypeDescriptor tmTM = getMemoryManager().getTypeDescriptor(
				containedType);

		// Entities are stored as object references
		if (tmTM.isEntity()) {
			containedType = MemoryManager.DSE_TYPEID_OBJREF;
			tmTM = getMemoryManager().getTypeDescriptor(containedType);
		}

		// Gets the number of element at this level
		int max = dims[0];
		Slot[] children = new Slot[max];

		// Is the last dimension
		if (dims.length == 1) {

			// Determine if the data represent strings or sequences
			boolean isSequence = false;
			// Only in serialized encoding are strings and sequences variable-sized. Each one is a
			// length word followed by that many bytes.
			if (address.getDataEncoding() == Address.Encoding.SERIALIZED
					&& (containedType.equals(MemoryManager.OS_TYPEID_STRING) || tmTM
							.isSequence())) {
				isSequence = true;
			}

			// Decode all object in the last dimension
			for (int index = 0; index < max; index++) {

				// For each object on the dimension
				Address itemAddress = new Address(containedType,
						address.getOffset() + offset.offset,
						address.getDataEncoding());

				// Create the slot that correspond to this value
				children[index] = createAddressSlot("[" + index + "]",
						itemAddress);

				// Get the size of the node if this is a serialized format
				if (isSequence == true) {

					// Decode the data at the serialized address
					ByteBuffer bb = ByteBuffer.wrap(getMemoryManager()
							.readMemory(itemAddress,
									MemoryManager.SerialLengthSize));
					bb.order(ByteOrder.nativeOrder());
					// With a SerialLengthSize of 8, an element of length 5 moves the next element
					// 13 bytes further.
					offset.offset += MemoryManager.SerialLengthSize;
					offset.offset += bb.getLong();
				} else {
					// Fixed-size elements are contiguous. With 4-byte elements, element 2 starts
					// at byte 8.
					offset.offset += tmTM.getFixedObjectSize();
				}
			}

			return children;
		}

		// The recursion handles the remaining dimensions, with the first one removed.
		Integer[] newDims = new Integer[dims.length - 1];
		for (int i = 0; i < newDims.length; i++) {
			newDims[i] = dims[i + 1];
		}

		// Is not the last dimension
		for (int index = 0; index < max; index++) {
			// For each dimension which is not the last dimension
			Address subAddress = new Address(address.getType(),
					address.getOffset() + offset.offset,
					address.getDataEncoding());
			LabelSlot node = new LabelSlot("[" + index + "]");

			// Create the slot that correspond to this value
			ArrayOffset subOffset = new ArrayOffset();
			Slot[] items = processDimension(subAddress, newDims, subOffset);
			offset.offset += subOffset.offset;

			// Add the node in the tree structure
			node.setChildren(items);

			// Add the new node
			children[index] = node;
		}

		return children;
	}

}
