package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for a basic char type.
 */
public class TkChar extends TkSlot
{
    /**
     * Constructs an annotation for a char slot.
     */
    public TkChar(String name,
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
    public char getValue() throws DecodeException
    {
        // Only the low 16 bits are kept. A 1-byte value of 0xFF is sign-extended to -1 and becomes
        // U+FFFF.
        return (char)readNumericValue();
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        // Decode failures are returned as the message text instead of being thrown.
        try
        {
            return Character.valueOf(getValue()).toString();
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
    }
}
