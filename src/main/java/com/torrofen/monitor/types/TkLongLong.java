package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for a basic long long type.
 */
public class TkLongLong extends TkSlot
{

    /**
     * Constructs an annotation for a long long slot.
     */
    public TkLongLong(String name,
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
        // The width comes from the max length, not the type. Any of 1, 2, 4 or 8 bytes is accepted
        // and sign-extended.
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
