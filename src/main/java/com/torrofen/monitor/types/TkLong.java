package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for a basic long type.
 */

public class TkLong extends TkSlot
{
    /**
     * Constructs an annotation for a 32 bit slot.
     */
    public TkLong(String name,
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
        // The value is sign-extended from the stored width, so a 4-byte 0xFFFFFFFF reads as -1.
        // The max length must be 1, 2, 4 or 8.
        return readNumericValue();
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
