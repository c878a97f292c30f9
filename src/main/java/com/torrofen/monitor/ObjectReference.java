package com.torrofen.monitor;

/**
 * Object address identified by type, timestamp and oid. It always uses offset 0 and SLOT encoding.
 */
public class ObjectReference extends Address {

	private final long m_timestamp;
	private final long m_oid;

	/**
	 * Defaults to an empty Address and is never null, because the setter rejects null.
	 */
	private Address m_proxyAddress = new Address();
	private Address m_pageAddress = null;
	private long m_pageType = 0;

	/**
	 * To construct address form fields.
	 */
	public ObjectReference(long domainId, long typeId, long timestamp, long oid) {
		super(new Type(domainId, typeId), 0, Encoding.SLOT);
		m_timestamp = timestamp;
		m_oid = oid;
	}

	public ObjectReference(Type type, long timestamp, long oid) {
		super(type, 0, Encoding.SLOT);
		m_timestamp = timestamp;
		m_oid = oid;

	}

	public Address getProxyAddress() {
		return m_proxyAddress;
	}

	public void setProxyAddress(Address proxyAddress) {
		if (proxyAddress == null)
			throw new NullPointerException();
		m_proxyAddress = proxyAddress;
	}
	
	public Address getPageAddress() {
		return m_pageAddress;
	}

	public long getPageType() {
		// The page type is meaningful only after setPageAddress(). Callers check getPageAddress()
		// for null first.
		assert m_pageAddress != null;
		return m_pageType;
	}

	public void setPageAddress(Address addr, long pageType) {
		if (addr == null)
			throw new NullPointerException();
		m_pageAddress = addr;
		m_pageType = pageType;
	}

	public void setAddress(Address addr) {
		super.setAddress(addr);
	}

	public long getOid() {
		return m_oid;
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	public String toString() {
		return getType().toString() + ":" + m_timestamp + ":" + m_oid;
	}

	/**
	 * The such two ObjectReferences are considered equal if their id is equal.
	 * Take this lightly, there are no checks of what database these object
	 * reference are coming from and things can possibly break if you use that
	 * object reference along with another.
	 */

	public int compareTo(Address addr) {
		// Order is by type, then timestamp, then oid. Comparisons use < rather than subtraction,
		// so large longs cannot overflow the result.
		if (!(addr instanceof ObjectReference))
			return super.compareTo(addr);

		final ObjectReference objRef = (ObjectReference) addr;
		int c = getType().compareTo(objRef.getType());
		if (c != 0)
			return c;

		if (m_timestamp == objRef.getTimestamp()) {
			if (m_oid == objRef.getOid())
				return 0;
			if (m_oid < objRef.getOid())
				return -1;
			else
				return 1;
		} else if (m_timestamp < objRef.getTimestamp())
			return -1;
		else
			return 1;
	}

	/**
	 * The such two ObjectReferences are considered equal if their id is equal.
	 * Take this lightly, there are no checks of what database these object
	 * reference are coming from and things can possibly break if you use that
	 * object reference along with another.
	 */

	public boolean equals(Object o) {
		if (o != null) {
			if (!(o instanceof ObjectReference))
				return super.equals(o);
			final ObjectReference or = (ObjectReference) o;
			if (getType().equals(or.getType())
					&& m_timestamp == or.getTimestamp() && m_oid == or.getOid())
				return true;
		}
		return false;
	}

	public int hashCode() {
		// The high 32 bits of each long are folded into the low bits. Proxy and page fields are
		// not part of equality or the hash.
		return (int) (getType().hashCode() ^ (m_timestamp ^ (m_timestamp >>> 32))
				^ (m_oid ^ (m_oid >>> 32)));
	}

}
