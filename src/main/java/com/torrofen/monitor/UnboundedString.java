package com.torrofen.monitor;

/**
 * Holds the contents of an unbounded string.
 */
final class UnboundedString
{
    private final String m_value;
    private final Address m_address;
    private final long m_sizeBytes;
    
    /**
     * This class cannot be instantiated directly.
     */
    UnboundedString(final Address address, final byte[] value)
    {
        // Both arguments must be non-null.
        assert address != null;
        assert value   != null;
        
        m_address   = address;
        // Decodes with the platform default charset; the byte count is kept separately because it
        // can differ from the decoded character count.
        m_value     = new String(value);
        m_sizeBytes = value.length;
    }

    /**
     * Returns the string.
     */
    String getContents()
    {
        assert m_value != null : m_address;
        
        return m_value;
    }

    /**
     * Returns the address.
     */
    Address getAddress()
    {
        return m_address;
    }

    /**
     * Returns the size of the string in bytes.
     */
    long getSizeBytes()
    {
        return m_sizeBytes;
    }
}
