/*
 * Identifies a type by a domain id and a type id, asserted non-negative when built from raw ids.
 * It compares, orders and hashes on that pair alone. compareTo sorts by domain first, then type
 * id, and agrees with equals.
 */
package com.torrofen.monitor;

public final class Type implements Comparable<Type>
{
	public Type(final long domainId, final long typeId)
	{
		m_domainId = domainId;
		m_typeId = typeId;
		assert m_domainId >= 0 : m_domainId;
		assert m_typeId >= 0 : m_typeId;
	}
	
	/**
	 * Copies the ids without re-checking them.
	 */
	public Type(final Type type)
	{
		m_domainId = type.getDomainId();
		m_typeId = type.getTypeId();
	}
	
	public long getDomainId()
	{
		return m_domainId;
	}

	public long getTypeId()
	{
		return m_typeId;
	}

	/**
	 * Only the pair 0:0 counts as null.
	 */
	public boolean isNull()
	{
		return m_typeId == 0 && m_domainId == 0;
	}
	
	public String toString()
	{
		return m_domainId + ":" + m_typeId;
	}
	
	public int compareTo(final Type type)
	{
		if (type.getDomainId() == m_domainId)
		{
			if (m_typeId == type.getTypeId())
			{
				return 0;
			}
			else if (m_typeId < type.getTypeId())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			if (m_domainId < type.getDomainId())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}
	
	public boolean equals(final Object object)
	{
		return object != null &&
			object instanceof Type &&
			m_typeId == ((Type) object).getTypeId() &&
			m_domainId == ((Type) object).getDomainId();
	}
	
	/**
	 * Folds each long's high half onto its low half, then combines both; domain 1 and type 2 give
	 * 1 ^ 2 = 3.
	 */
	public int hashCode()
	{
		return (int) (m_domainId ^ (m_domainId >>> 32) ^
			(m_typeId ^ (m_typeId >>> 32)));
	}
	
	private final long m_typeId;
	private final long m_domainId;

}
