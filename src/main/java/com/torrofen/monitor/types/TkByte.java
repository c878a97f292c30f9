package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for a basic byte type.
 */
public class TkByte extends TkSlot
{
    /**
     * Constructs an annotation for a byte slot.
     */
    public TkByte(String name,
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
    public byte getValue() throws DecodeException
    {
        // Only the low 8 bits are kept, so a 4-byte value of 300 becomes 44. The max length must
        // be 1, 2, 4 or 8.
        return (byte)readNumericValue();
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        // Decode failures are returned as the message text instead of being thrown.
        try
        {
            return Byte.toString(getValue());
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
    }
}
