/*
 * Reads a float slot by fetching max-length bytes from the slot address and reading the first four
 * in the platform's native byte order. toString shows the number, or the decode error message if
 * the read fails.
 */
package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An annotation for a basic float type.
 */
public class TkFloat extends TkSlot
{
    /**
     * Constructs an annotation for a float slot.
     */
    public TkFloat(String name,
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
    public float getValue() throws DecodeException
    {
        // Max length must be at least four, since getFloat consumes four bytes. Any longer read is
        // truncated to its first four bytes.
        byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), getMaxLength());
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Native order is required here; the buffer's default big-endian order would scramble the
        // value on a little-endian host.
        buffer.order(ByteOrder.nativeOrder());
        
        return buffer.getFloat();
    }
    
    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        try
        {
            return Float.toString(getValue());
        }
        
        catch (DecodeException e)
        {
            // A decode failure becomes the displayed text rather than an exception.
            return e.getMessage();
        }
    }
}
