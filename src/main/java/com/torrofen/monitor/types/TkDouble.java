/*
 * Reads a double slot by fetching max-length bytes from the slot address and reading the first
 * eight in the platform's native byte order. toString shows the number, or the decode error
 * message if the read fails.
 */
package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An annotation for a basic double type.
 */
public class TkDouble extends TkSlot
{
    /**
     * Constructs an annotation for a double slot.
     */
    public TkDouble(String name,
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
    public double getValue() throws DecodeException
    {
        // Max length must be at least eight, since getDouble consumes eight bytes from the start
        // of the buffer. Any bytes after those are ignored.
        byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), getMaxLength());
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Without this the buffer defaults to big-endian, which on a little-endian host would
        // produce a different double.
        buffer.order(ByteOrder.nativeOrder());
        
        return buffer.getDouble();
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        try
        {
            return Double.toString(getValue());
        }
        
        catch (DecodeException e)
        {
            // A failed read becomes the returned text instead of propagating, so printing a slot
            // never throws a DecodeException.
            return e.getMessage();
        }
    }
}
