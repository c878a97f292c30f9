package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for a basic unsigned long type.
 */

public class TkULong extends TkSlot
{
    /**
     * Constructs an annotation for an unsigned 32 bit slot.
     */
    public TkULong(String name,
                   String description,
                   long typeCode,
                   long domainId,
                   long typeId,
                   long maxLength,
                   long slotOffset,
                   boolean isSerialized,
                   boolean isNull)
    {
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
    }

    /**
     * Gets the value of the slot.
     */
    public long getValue() throws DecodeException
    {
        // A 4-byte read is sign-extended; adding 2^32 restores the unsigned value, e.g. -1 becomes
        // 4294967295.
        long value = readNumericValue();
        
        if (value < 0)
        {
            value += 0x100000000L;
        }
        
        return value;
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        // Decode failures are returned as the message text instead of being thrown.
        try
        {
            return Long.toString(getValue());
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
    }
}
