package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

/**
 * An annotation for an enum type.
 */
public class TkEnum extends TkSlot
{
    /**
     * Constructs an annotation for an enum slot.
     */
    public TkEnum(String name,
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
        // Returns the raw stored number, with no mapping to enumerator names. The max length must
        // be 1, 2, 4 or 8.
        return readNumericValue();
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        long value = 0;
        
        // On a decode failure the error message is returned in place of the number.
        try
        {
            value = getValue();
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
        
        return Long.toString(value);
    }
}
