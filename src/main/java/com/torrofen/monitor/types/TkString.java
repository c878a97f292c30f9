package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An annotation for a string.
 */
public class TkString extends TkSlot
{
    /**
     * Constructs an annotation for a string.
     */
    public TkString(String name,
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
     * Gets the C string.
     */
    public String getValue() throws DecodeException
    {
        assert (getMemoryManager() != null) : getName();
        
        // Reads all max-length bytes and decodes those before the first zero byte with the
        // platform default charset.
        byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), getMaxLength());
        int length = 0;
        while (length < bytes.length && bytes[length] != 0)
            length++;
        
        return new String(bytes, 0, length);
    }
    
    /**
     * Returns the string.
     */
    public String toString()
    {
        try
        {
            // Wrapped in quotes on success; a decode failure returns the message unquoted.
            return "\"" + getValue() + "\"";
        }
        
        catch (DecodeException e)
        {
            return e.getMessage();
        }
    }
    
    /**
     * Override base implementation.
     */
    public long calcSize(Type type) throws DecodeException
    {
        // Get the serialized length of the string.
        byte[] bytes = getMemoryManager().readMemory(getSlotAddress(), MemoryManager.SerialLengthSize);
        
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        buffer.order(ByteOrder.nativeOrder());

        // The prefix holds the payload length and is read as a long, so SerialLengthSize must be
        // at least 8.
        long size = buffer.getLong();
        
        // The size includes the prefix, e.g. a prefix of 5 gives 5 + SerialLengthSize. No type
        // field is added, unlike TkAny.
        size += MemoryManager.SerialLengthSize;
        
        return size;
    }

}
