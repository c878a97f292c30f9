package com.torrofen.monitor;

import com.torrofen.monitor.types.TkArray;
import com.torrofen.monitor.types.TkSize;
import com.torrofen.monitor.types.TkSlot;

/**
 * Objects of this class represent slots which contain OSO:BoundedString UML elements
 */
public class BoundedStringSlot
	extends DefaultSlot
{
    
    /**
	 * Constructs a slot instance.
	 */
	public BoundedStringSlot(String name, MemoryManager manager, Address address)
	{
		super(name, manager, address);
	}

	/**
	 * Constructs a slot instance.
	 */
	public BoundedStringSlot(MemoryManager manager, TkSlot slot)
	{
		super(manager, slot);
	}
    /**
     * Loads content of this slot and returns a list of slot content elements.
     * 
     * @return loaded slot content
     */
    @Override
    protected SlotContent[] decodeValue() throws DecodeException 
    {
        // The slot names are looked up within the type of this slot's own address.
        Type type = getAddress().getType();
        //OSO Bounded String is likely to be an anonymous node with two attributes
        TkSlot[] slots = getMemoryManager().decodeObject( getAddress() );
        // Exactly two member slots, length and data, are expected.
        assert slots.length == 2 : slots.length;
        TkSize length = (TkSize) getMemoryManager().getSlot( type, slots, _LENGTH_SLOT_NAME );
        TkArray data  = (TkArray) getMemoryManager().getSlot( type, slots, _DATA_SLOT_NAME );
        //We want to represent this as a string, so we read in the data and serialize it. 
        Address dataAddr = data.getAddress();
        // Marks the data as raw bytes before the read.
        dataAddr.setHint( Address.ContentHint.BINARY );
        // Reads length.getValue() bytes; the String is built with the platform default charset.
        byte[] bytes = getMemoryManager().readMemory( dataAddr, length.getValue() );
        // Wraps the text in quotes; only the middle element carries the data address.
        return new SlotContent[] {
                new SlotContent("\"", STRING_COLOR),
                new SlotContent(new String(bytes), STRING_COLOR, dataAddr),
                new SlotContent("\"", STRING_COLOR)
        };
    }
    
    private final static String _LENGTH_SLOT_NAME = "Bounded string length";
    private final static String _DATA_SLOT_NAME   = "Bounded string data";
}
