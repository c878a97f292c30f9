/*
 * Describes an any slot, whose size depends on how the slot is encoded. For a serialized slot,
 * calcSize reads a native-order length word from the start of the slot and adds the sizes of the
 * length and type headers. Otherwise the slot's max length is the size, as in TkSlot.
 */
package com.torrofen.monitor.types;

import com.torrofen.monitor.Address;
import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An annotation for an any type.
 */
public class TkAny extends TkSlot
{
    /**
     * Constructs an annotation for an any slot.
     */
    public TkAny(String name,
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
     * Calculates the current size of the slot using its current views.
     */
    public long calcSize(Type type) throws DecodeException
    {
        long size = 0;
        
        // The type argument is not used here; the choice rests only on the encoding of the slot
        // address.
        if (getSlotAddress().getDataEncoding() == Address.Encoding.SERIALIZED)
        {
            byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), MemoryManager.SerialLengthSize);
            
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            
            buffer.order(ByteOrder.nativeOrder());
            
            // getLong consumes eight bytes, so the read must return at least that many. A stored
            // length of 40 gives 40 + SerialLengthSize + SerialTypeSize.
            size = buffer.getLong() + MemoryManager.SerialLengthSize + MemoryManager.SerialTypeSize;
        }        
        
        else 
        {
            // A non-serialized any is treated as fixed-size.
            size = getMaxLength();
        }
        
        return size;
    }
}
