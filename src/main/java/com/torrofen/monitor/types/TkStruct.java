package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.Type;

/**
 * An annotation for a structure type.
 */
public class TkStruct extends TkSlot
{
    /**
     * Constructs an annotation for a structure slot.
     */
    public TkStruct(String name,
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
     * Calculates the actual length for the slot using its current views.
     * Note that for structures that does not contain any sequences the slot
     * sizes are fixed in length so this algorithm works for such structures.
     */
    public long calcSize(Type type) throws DecodeException
    {
        // Decode the members of the structure.
        TkSlot[] slots = getMemoryManager().decodeObject(getSlotAddress());
        
        // Null members occupy no data, so they are skipped, and a struct with no members sizes to
        // 0.
        long size = 0;
        
        // Sum up the lengths of each slot.
        for (TkSlot slot : slots)
        {
            if (!slot.isNull())
            {
                // Recursing lets sequence or string members report their real serialized size
                // rather than the fixed max length.
                size += slot.calcSize(slot.getType());
            }
        }

        return size;
    }
}
