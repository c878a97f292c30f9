/*
 * Shows a string stored at this slot's address as a pseudo slot whose decoded form has three
 * pieces: an opening quote, the contents and a closing quote, all in STRING_COLOR. Each decode
 * asks the memory manager to read the string again from the slot's address.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkSlot;

/**
 * A pseudo slot to encapsulate an unbounded string.
 */
public class UnboundedStringSlot extends SystemSlot
{

    /**
     * Constructor.
     */
    public UnboundedStringSlot(final String name, final MemoryManager memMgr, final Address address)
    {
        super(name, memMgr, address);
    }
    
    /**
     * Constructor.
     */
    public UnboundedStringSlot(final MemoryManager memMgr, final TkSlot slot)
    {
        super(memMgr, slot);
    }
    
    @Override
    protected SlotContent[] decodeValue() throws DecodeException
    {
        UnboundedString value = getValue();
        
        // Return the string value enclosed in quotes.
        SlotContent[] slots = new SlotContent[3];
        
        slots[0] = new SlotContent("\"", STRING_COLOR);
        // Only the contents piece carries an address, so the quote marks are not linked to any
        // memory location.
        slots[1] = new SlotContent(value.getContents(), STRING_COLOR, value.getAddress());
        slots[2] = new SlotContent("\"", STRING_COLOR);
        
        return slots;
    }
    
    /**
     * Returns the unbounded string.
     */
    private UnboundedString getValue() throws DecodeException
    {
        UnboundedString string = getMemoryManager().decodeOSString(getAddress());
        
        // This sets the hint on the same address object that the contents piece holds, so the
        // BINARY hint travels with the decoded value.
        string.getAddress().setHint(Address.ContentHint.BINARY);
        
        return string;
    }
}
