/*
 * Annotates an exception slot with no behaviour of its own. It passes every descriptor field to
 * TkSlot, so its size is the fixed max length and toString prints the slot address.
 */
package com.torrofen.monitor.types;

/**
 * An annotation for an exception type.
 */
public class TkExcept extends TkSlot
{

    /**
     * Constructs an annotation for an exception slot.
     */
    public TkExcept(String name,
                    String description,
                    long typeCode,
                    long domainId,
                    long typeId,
                    long maxLength,
                    long slotOffset,
                    boolean isSerialized,
                    boolean isNull)
    {
        super(name,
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
