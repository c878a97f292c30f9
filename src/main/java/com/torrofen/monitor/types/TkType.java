/*
 * Decodes a type slot as two unsigned 32-bit ids read in native order, the type id first and the
 * domain id second. It returns them as a Type built with the domain id first. toString shows that
 * Type, or the decode error message.
 */
package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An annotation for a type value.
 */
public class TkType extends TkSlot
{
    /**
     * Constructs an annotation for a type.
     */
    public TkType(String name,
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
    public Type getValue() throws DecodeException
    {
        // Max length must be at least eight bytes to cover the two getInt calls. Any bytes after
        // those are ignored.
        byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), getMaxLength());
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        
        buffer.order(ByteOrder.nativeOrder());
        
        // Masking widens each signed int as unsigned, so a stored 0xFFFFFFFF becomes 4294967295
        // rather than -1. This is why the asserts below hold for any input.
        long typeId   = 0xFFFFFFFFL & buffer.getInt();
        long domainId = 0xFFFFFFFFL & buffer.getInt();
        
        assert (typeId   >= 0) : domainId + ":" + typeId + ":" + getName();
        assert (domainId >= 0) : domainId + ":" + typeId + ":" + getName();
        
        // Note the argument order: the domain id comes first, although it was read second.
        return new Type(domainId, typeId);
    }

    /**
     * Returns the value as a string.
     */
    public String toString()
    {
        try
        {
            return getValue().toString();
        }
        
        catch (DecodeException e)
        {
            // A failed read returns the exception message as the text.
            return e.getMessage();
        }
    }
}
