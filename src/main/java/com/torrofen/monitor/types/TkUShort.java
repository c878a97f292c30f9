package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for a basic unsigned short type.
 */
public class TkUShort extends TkSlot
{
    /**
     * Constructs an annotation for a unsigned 16 bit slot.
     */
    public TkUShort(String name,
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
        // A 2-byte read is sign-extended; adding 65536 restores the unsigned value, e.g. -1
        // becomes 65535.
        long value = readNumericValue();
        
        if (value < 0)
        {
            value += 65536;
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
