package com.torrofen.monitor.types;

import com.torrofen.monitor.Address;
import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.ObjectReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An annotation for an object reference type.
 */
public class TkObjectReference extends TkSlot
{
    /**
     * Constructs an annotation for an object reference slot.
     */
    public TkObjectReference(String name,
                             String description,
                             long typeCode,
                             long domainId,
                             long typeId,
                             long maxLength,
                             long slotOffset,
                             boolean isSerialized,
                             boolean isNull)
    {
        // The base address is replaced after construction, so reads always use the ObjRef type and
        // SLOT encoding, even when isSerialized is true.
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
        
        // Set slot address to the address of the ObjRef structure itself.
        setSlotAddress(new Address(
            MemoryManager.DSE_TYPEID_OBJREF,
            slotOffset,
            Address.Encoding.SLOT));
    }
    
    /**
     * Gets the address of the CORBA object with this ObjRef.
     */
    public ObjectReference getValue() throws DecodeException
    {
        // The layout is a 4-byte type id, a 4-byte domain id, an 8-byte timestamp and an 8-byte oid
        // in native order, so the max length must be at least 24 bytes.
        byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), getMaxLength());
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        
        buffer.order(ByteOrder.nativeOrder());
        
        // Masking keeps the 32-bit fields unsigned, so 0xFFFFFFFF gives 4294967295, not -1, and
        // the asserts below always hold.
        long typeId   = 0x00000000FFFFFFFFL & buffer.getInt();
        long domainId = 0x00000000FFFFFFFFL & buffer.getInt();
        
        assert (typeId   >= 0) : domainId + ":" + typeId + ":" + getName();
        assert (domainId >= 0) : domainId + ":" + typeId + ":" + getName();
        
        long timestamp = buffer.getLong();
        long oid = buffer.getLong();
        
        // ObjectReference takes the domain id before the type id, the reverse of the read order.
        return new ObjectReference(domainId, typeId, timestamp, oid);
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
            return e.getMessage();
        }
    }

}
