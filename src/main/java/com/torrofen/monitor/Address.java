package com.torrofen.monitor;

/**
 * Identifies an object by type and offset; equality and ordering ignore the hint and encoding.
 */
public class Address
		implements Comparable<Address> {
	
	public enum ContentHint {
		STRUCTURED, BINARY;
	}
	
	public enum Encoding {
		/**
		 * Slot-based encoding.
		 */
		SLOT,
		/**
		 * Serialized encoding.
		 */
		SERIALIZED
	}

	public Address() {
		m_type        = new Type(0, 0);
		m_offset      = 0;
		m_hint        = ContentHint.STRUCTURED;
		m_encoding    = Encoding.SLOT;
	}

	public Address(long domain, long type, long offset) {
		m_type     = new Type(domain, type);
		m_offset   = offset;
		m_hint     = ContentHint.STRUCTURED;
		m_encoding = Encoding.SLOT;
	}

	public Address(Type type, long offset, Encoding encoding) {
		m_type     = new Type(type);
		m_offset   = offset;
		m_hint     = ContentHint.STRUCTURED;
		m_encoding = encoding;
	}

	public ContentHint getHint() {
		return m_hint;
	}

	public Encoding getDataEncoding() {
		return m_encoding;
	}

	public void setHint(ContentHint hint) {
		m_hint = hint;
	}

	public long getOffset() {
		return m_offset;
	}

	public String getOffsetString() {
		return toString();
	}

	public Type getType() {
		return m_type;
	}

	/**
	 * Only the offset counts; the type is not checked.
	 */
	public boolean isNull() {
		return m_offset == 0;
	}

	/**
	 * Unsigned hex of the offset: 255 gives "0xff", -1 gives "0xffffffffffffffff".
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("0x");
		buf.append(Long.toHexString(m_offset));
		return buf.toString();
	}

	@Override
	public int compareTo(Address other) {
		assert other != null;

		int type_compare;
		type_compare = m_type.compareTo(other.getType());
		if(type_compare != 0)
			return type_compare;

		if(m_offset == other.getOffset())
			return 0;
		else if(m_offset < other.getOffset())
			return -1;
		else
			return 1;
	}
	
	/**
	 * Compares this address to another for equality.  
	 * @param o
	 * @return boolean indicating whether this address is equal to the other Object
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		if(!(o instanceof Address)) return false;
		
		final Address that = (Address)o;
		
		return m_type.equals(that.getType()) && m_offset == that.getOffset();
	}
	
	/**
	 * Any zero among offset, type id and domain id blocks navigation.
	 */
	public boolean isNavigatable() {
		if(m_offset == 0 ||
				m_type.getTypeId() == 0 || m_type.getDomainId() == 0)
			return false;
		else
			return true;
	}
	
	/**
	 * Return a hash code for this address object.  
	 * @return a hash code for this address object
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds the high word into the low, so 0x100000001 hashes to 0. Equal addresses share an
		// offset, so this matches equals.
		return (int)(m_offset ^ (m_offset >>> 32));
	}

	public void setType(Type t) {
		m_type = t;
	}

	/**
	 * Increments offset of this Address by offset. 
	 * @param delta offset to add, must not be negative
	 */
	public void incrementOffset(final long delta) {
		// Checked only with assertions enabled; the sum wraps on overflow.
		assert delta >= 0 : delta;
		m_offset += delta;
	}
	
	/**
	 * Hint and encoding are kept; the encoding never changes after construction.
	 */
	protected void setAddress(Address a) {
		m_type = new Type(a.getType());
		m_offset = a.getOffset();
	}
	
	private Type m_type;
	private long m_offset;
	private ContentHint m_hint;
	private final Encoding m_encoding;
}
