package com.torrofen.monitor.types;

/**
 * An annotation for an array type.
 */
public class TkArray extends TkSlot
{
    /**
     * Constructs an annotation for an array slot.
     */
    public TkArray(String name,
                 String description,
                 long typeCode,
                 long domainId,
                 long typeId,
                 long maxLength,
                 long slotOffset,
                 boolean isSerialized,
                 boolean isNull)
    {
        // There is no size or value override, so calcSize returns the max length and toString
        // prints the slot address.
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
}
