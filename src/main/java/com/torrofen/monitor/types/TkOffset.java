package com.torrofen.monitor.types;

import com.torrofen.monitor.Address;
import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.MemoryManager;

/**
 * An annotation for a memory location used as an offset.
 */
public class TkOffset extends TkSlot
{
    private final Address m_address;
    
    /**
     * Constructs an annotation for an offset slot.
     */
    public TkOffset(String name,
                    String description,
                    long typeCode,
                    long domainId,
                    long typeId,
                    long maxLength,
                    long slotOffset,
                    boolean isSerialized,
                    boolean isNull)
    {
        // After the base constructor runs, the slot address is retyped as an offset so that reads
        // fetch the offset value itself, always SLOT-encoded.
        super(
            name,
            description,
            typeCode,
            domainId,
            typeId,
            maxLength,
            slotOffset,
            isSerialized,
            isNull);
      
        m_address = new Address(
            getType(),
            slotOffset,
            Address.Encoding.SLOT);
        
        // Set slot address to the address of the offset itself.
        setSlotAddress(new Address(
            MemoryManager.DSE_TYPEID_OFFSET,
            slotOffset,
            Address.Encoding.SLOT));
    }
    
    /**
     * Gets the address specified by the offset.
     */
    public Address getValue() throws DecodeException
    {        
        // The stored number is the offset, so the max length must be 1, 2, 4 or 8.
        long offset = readNumericValue();
        
        // The target takes the slot's declared type, not the offset type, e.g. a stored 128 yields
        // that type at offset 128.
        return new Address(getType(), offset, Address.Encoding.SLOT);
    }
    
    /**
     * The offset's own location, typed as its target.
     */
    public Address getAddress()
    {
        return m_address;
    }

    /**
     * Returns the addressed memory location as a string.
     */
    public String toString()
    {
        try
        {
            return getValue().toString();
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
    }
}
