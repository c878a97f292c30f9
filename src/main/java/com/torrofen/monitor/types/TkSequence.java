/*
 * Computes the encoded size of a sequence slot by walking its elements in memory. calcSize reads
 * an element count from the slot start, then finds the element type from the type descriptor. It
 * decodes each element at a running address, sums the sizes of the element's non-null member slots
 * and advances the address by that sum. The total includes the count word.
 */
package com.torrofen.monitor.types;

import com.torrofen.monitor.Address;
import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An annotation for a sequence type.
 */
public class TkSequence extends TkSlot
{
    /**
     * Constructs an annotation for a sequence slot.
     */
    public TkSequence(String name,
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
     * Override base implementation.
     */
    public long calcSize(Type type) throws DecodeException
    {
        // Get the number of sub-objects in the sequence.
        byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), MemoryManager.SerialLengthSize);
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        buffer.order(ByteOrder.nativeOrder());

        // The count is signed, so a zero or negative value skips the loop and the size is just the
        // count word.
        long count = buffer.getLong();
        
        // Get the type of the sub-objects.
        Type subType = getMemoryManager().getTypeDescriptor(type).getContainedType();
        
        // Probably a built-in type (like e.g. CORBA::String)
        if (subType == null)
        {
            // With no contained type, elements are decoded with the sequence's own type.
            subType = type;
        }
        
        // Walk the nested structure to get the length.
        Address subAddress = new Address(
            subType,
            getSlotAddress().getOffset() + MemoryManager.SerialLengthSize,
            getSlotAddress().getDataEncoding());
        
        // The total starts with the count word. Two elements of 12 and 20 bytes give
        // SerialLengthSize + 32.
        long size = MemoryManager.SerialLengthSize;
        
        for (int ii = 0; ii < count; ii++)
        {
            TkSlot[] slots = getMemoryManager().decodeObject(subAddress);
            
            long subSize = 0;
            
            for (TkSlot slot : slots)
            {
                // Null members take no space and add nothing.
                if (!slot.isNull())
                {
                    // Each member computes its own size, so nested structs and sequences recurse
                    // through their own calcSize.
                    subSize += slot.calcSize(slot.getType());
                }
            }

            // Moving the shared subAddress places the next element directly after this one.
            // Without it, every element would be decoded at the same spot.
            subAddress.incrementOffset(subSize);
            
            size += subSize;
        }
        
        return size;
    }

}
