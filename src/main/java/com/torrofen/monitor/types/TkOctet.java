package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for an unsigned byte type.
 */
public class TkOctet extends TkSlot
{
    /**
     * Constructs an annotation for an octet slot.
     */
    public TkOctet(String name,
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
    public int getValue() throws DecodeException
    {
        // A 1-byte read is sign-extended, so 0xFF arrives as -1 and is shifted back to 255.
        int value = (int)readNumericValue();
        
        if (value < 0)
        {
            value += 256;
        }
        
        return value;
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        // The value is shown in hex without padding, e.g. 10 prints as a, not 0a. Decode failures
        // yield the message text.
        try
        {
            return Integer.toHexString(getValue());
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
    }
}
