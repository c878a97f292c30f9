package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for a basic boolean type.
 */
public class TkBoolean extends TkSlot
{
    /**
     * Constructs an boolean type slot.
     */
    public TkBoolean(String name,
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
    public boolean getValue() throws DecodeException
    {
        // Any nonzero value is true. The max length must be 1, 2, 4 or 8, or a DecodeException is
        // thrown.
        return readNumericValue() != 0;
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        // Decode failures become the error message text, so toString never throws DecodeException.
        try
        {
            return Boolean.valueOf(getValue()).toString();
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
    }
}
