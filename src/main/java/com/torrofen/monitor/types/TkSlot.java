package com.torrofen.monitor.types;

import com.torrofen.monitor.Address;
import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.Monitor;
import com.torrofen.monitor.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;

/**
 * This type is the base class for all of the types that map to each of the
 * possible TypeCodes.
 * 
 * The base class makes all its calculations based on the value returned by
 * getMaxLength().  This value is based on the max-length value stored in the 
 * SlotDesc table for the EventDef.
 * 
 * For any SlotDesc that stores a primitive type, the encoded value stored in 
 * event memory will be the same length as (i.e. calcSize() will always return) 
 * the value returned by getMaxLength().  For any SlotDesc that stores a type
 * that contains a sequence, the mechanism for calculating the actual size 
 * (including the variably sized segments) for the encoded data MUST be 
 * implemented within the corresponding subclass.  
 * 
 * Note that even types that contain sequences will still have a constant length
 * in the part of the class it can access directly (e.g for a CORBA::any that
 * entire class is constant length, but the sequence data is stored off to the 
 * side of the data in event memory).
 */
public class TkSlot
{
    private final String        m_name;
    private final String        m_description;
    private final long          m_typeCode;
    private final Type          m_type;
    private final long          m_maxLength;
    /**
     * This field is not final because subclasses replace it after construction with
     * setSlotAddress.
     */
    private Address             m_slotAddress;
    /**
     * It stays null until setMemoryManager is called, and every read needs it set first.
     */
    private MemoryManager       m_memMgr;
    private final boolean       m_isNull;

    /**
     * Constructs an abstract slot annotation.
     */
    public TkSlot(String name,
                  String description,
                  long typeCode,
                  long domainId,
                  long typeId,
                  long maxLength,
                  long slotOffset,
                  boolean isSerialized,
                  boolean isNull)
    {
        m_name        = name;
        m_description = description;
        m_typeCode    = typeCode;
        m_type        = new Type(domainId, typeId);
        m_maxLength   = maxLength;
        m_isNull      = isNull;
        
        // The encoding chosen here is what size calculations such as TkAny's check; serialized
        // data carries a length prefix ahead of the payload.
        if (isSerialized)
        {
            m_slotAddress = new Address(m_type, slotOffset, Address.Encoding.SERIALIZED);
        }
        
        else
        {
            m_slotAddress = new Address(m_type, slotOffset, Address.Encoding.SLOT);
        }
    }

    /**
     * Sets the memory manager to use.
     */
    public void setMemoryManager(MemoryManager memMgr)
    {
        m_memMgr = memMgr;
    }

    /**
     * Gets the memory manager.
     */
    public MemoryManager getMemoryManager()
    {
        return m_memMgr;
    }

    /**
     * The name of the slot.
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * The description of the slot.
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * The TypeCode associated with this value.
     */
    public long getTypeCode()
    {
        return m_typeCode;
    }
    
    /**
     * Returns the class name of the TypeCode associated with this value.
     */
    public String getTypeCodeString()
    {
        String fullName = this.getClass().getName();
        
        // lastIndexOf gives -1 when there is no package, making index 0, so the full name is
        // returned; e.g. ...types.TkLong gives TkLong.
        int index = fullName.lastIndexOf('.') + 1;
        
        if (index <= 0)
        {
            return fullName;
        }
        
        return fullName.substring(index);
    }

    /**
     * The Type of the slot.
     */
    public Type getType()
    {
        return m_type;
    }

    /**
     * Returns the maximum length of the slot.
     */
    public long getMaxLength()
    {
        return m_maxLength;
    }

    /**
     * Calculates the actual length for the slot using its current views.
     */
    public long calcSize(Type type) throws DecodeException
    {
        // This is the fixed-size default, and the type argument is ignored. Subclasses whose data
        // includes variable-length parts must override it.
        return m_maxLength;
    }
    
    /**
     * Read a numeric value from memory.
     */
    protected long readNumericValue() throws DecodeException
    {
        long value = 0;
        
        // Get the encoded data.
        byte[] bytes = m_memMgr.readMemory(m_slotAddress, m_maxLength);

        // Decode the bytes.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        
        // Bytes are decoded in the JVM's native order, so the data must share that order.
        buffer.order(ByteOrder.nativeOrder());
   
        // Only widths 1, 2, 4 and 8 are valid; anything else throws DecodeException with the
        // ERROR_BAD_LENGTH message.
        switch ((int)m_maxLength)
        {
            // Every width is sign-extended into the long; unsigned subclasses correct negative
            // results themselves.
            case 1: value = bytes[0];        break;
            case 2: value = buffer.getShort(); break;
            case 4: value = buffer.getInt();   break;
            case 8: value = buffer.getLong();  break;
            
            default:
            {
                String template = Monitor.getResourceManager().getString("ERROR_BAD_LENGTH");

                Object[] args = new Object[]
                {
                    m_maxLength 
                };
                
                throw new DecodeException(MessageFormat.format(template, args));
            }
        }

        return value;
    }

    /**
     * The address where data associated with this slot starts.
     */
    public Address getAddress()
    {
        // Returns the same address as getSlotAddress, including any replacement made by a
        // subclass.
        return m_slotAddress;
    }

    /**
     * The address where data associated with this slot starts.
     */
    public Address getSlotAddress()
    {
        return m_slotAddress;
    }

    /**
     * Sets the address of the slot. 
     */
    public void setSlotAddress(Address address)
    {
        m_slotAddress = address;
    }
    
    /**
     * Returns the value of the slot as a string.
     */
    public String toString()
    {
        // The default text is the slot address; subclasses that decode a value override this.
        return m_slotAddress.toString();
    }
    
    /**
     * Returns true if the slot is NULL.
     */
    public boolean isNull()
    {
        return m_isNull;
    }
}
