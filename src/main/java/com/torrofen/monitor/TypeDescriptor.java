/*
 * Holds the decoded description of one type stored in memory: name, Type, species, sizes, slot
 * layout, tag values, interfaces and object hash tables. It also turns the memory manager's
 * numeric codes into display text. The reading constructor decodes everything at once through
 * readTypeDescriptor, which reads named slots of the object at the descriptor's address. Later
 * getters return the stored fields, except getNumberInstances, which asks the memory manager for
 * live counts. The species code decides which further data is read and which slot renderer class
 * fits the type.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkArray;
import com.torrofen.monitor.types.TkEnum;
import com.torrofen.monitor.types.TkLong;
import com.torrofen.monitor.types.TkOffset;
import com.torrofen.monitor.types.TkSize;
import com.torrofen.monitor.types.TkSlot;
import com.torrofen.monitor.types.TkType;
import com.torrofen.monitor.types.TkULong;

public class TypeDescriptor
{
	/**
	 * Decodes the descriptor at once; a DecodeException propagates, so the caller gets either a
	 * fully read descriptor or none.
	 */
	TypeDescriptor(final MemoryManager memoryManager, 
        final Address address) throws DecodeException
	{
        m_address = address;
        m_memoryManager = memoryManager;
		// Must run after m_memoryManager is assigned, since every read goes through it.
		readTypeDescriptor();
	}
    
    /**
     * Builds a descriptor from values already known, with no memory manager; species, tag values,
     * interfaces and hash addresses keep their defaults. getNumberInstances then returns 0, and
     * getInterfaceNames and getArrayDimensions return empty arrays.
     */
    TypeDescriptor(Address address, String name, Type type, long size,
        long numSlots, Address slotAddress)
    {
        m_address = address;
        m_memoryManager = null;
        m_name = name;
        m_type = type;
        m_fixedObjectSize = size;
        m_numberOfSlots = numSlots;
        m_slotDescriptionAddress = slotAddress;
    }
	
	Address getAddress()
	{
		return m_address;
	}

	Type getType()
	{
		return m_type;
	}
	
    long getNumberOfSlots()
    {
        return m_numberOfSlots;
    }
    
    /**
     * Singletons and extentless entities both count as entities; only these have their interfaces
     * read.
     */
    boolean isEntity()
    {
        return m_species == MemoryManager.SpeciesEntitySingleton || 
            m_species == MemoryManager.SpeciesExtentlessEntity;
    }
    
    boolean isSequence()
    {
        return m_species == MemoryManager.SpeciesSequence;
    }
    
	/**
	 * Slot information exists for both entity species and for association roles.
	 */
	boolean hasSlotInfo()
	{
        return m_species == MemoryManager.SpeciesEntitySingleton || 
            m_species == MemoryManager.SpeciesExtentlessEntity ||
            m_species == MemoryManager.SpeciesRole;
	}
    
    boolean isIdlOsType()
    {
        return m_implArchType == MemoryManager.DSE_IA_SOFTWIRE;
    }
    
    boolean isJavaType()
    {
        return m_implArchType == MemoryManager.DSE_IA_JAVA;
    }
    
    /**
     * Picks the hash table that holds the object with this id. An extentless entity spreads its
     * objects over several tables, chosen by id modulo the table count: id 10 with 4 tables gives
     * index 2. Every other species uses the single table at index 0. Needs a descriptor read with
     * a non-zero objHash offset, which is what fills the table array.
     */
    Address getObjectHash(long id)
    {
        int index = 0;
        if (m_species == MemoryManager.SpeciesExtentlessEntity)
        {
            index = (int) (id % m_objectHashAddresses.length);
        }
        assert index < m_objectHashAddresses.length: index + ":" +
            m_objectHashAddresses.length;
        assert index >= 0 : index;

        return m_objectHashAddresses[index];
    }
    
    /**
     * Maps the species to the class that renders a slot of this type; any species not listed here,
     * entities included, yields null.
     */
    Class<?> getSlotRenderBySpecies()
    {
        Class<?> result = null;
        
        if (m_species == MemoryManager.SpeciesArray)
        {
            result = FixedArraySlot.class;
        }
        else if (m_species == MemoryManager.SpeciesRole)
        {
            result = RoleSlot.class;
        }
        else if (m_species == MemoryManager.SpeciesEnum)
        {
            result = EnumSlot.class;
        }
        else if (m_species == MemoryManager.SpeciesString)
        {
            result = BoundedStringSlot.class;
        }
        else if (m_species == MemoryManager.SpeciesSequence)
        {
            result = SequenceSlot.class;
        }
        else if (m_species == MemoryManager.SpeciesStruct)
        {
            result = StructSlot.class;
        }
        return result;
    }
    
    /**
     * Returns the tag name whose value matches, or the number as text when none does; value 3 with
     * no tag of 3 gives "3". If several tags share a value, the last one in the array wins.
     */
    String getEnumName(long value)
    {
        String name = String.valueOf(value);
        for (TagValue tagValue : m_tagValues)
        {
            if (tagValue.getValue() == value)
            {
                name = tagValue.getName();
            }
        }
        return name;
    }
    
    /**
     * Reuses the tag values as dimension sizes, one per tag in order, each narrowed to int; no
     * tags means no dimensions.
     */
    Integer[] getArrayDimensions()
    {
        if (m_tagValues == null || m_tagValues.length == 0)
        {
            return new Integer[0];
        }
        Integer[] result = new Integer[m_tagValues.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (int) m_tagValues[i].getValue();
        }
        return result;
    }
    
    /**
     * m_interfaces stays null for non-entity types, and this turns that into an empty array.
     */
    String[] getInterfaceNames()
    {
        if (m_interfaces == null || m_interfaces.length == 0)
        {
            return new String[0];
        }
        String[] result = new String[m_interfaces.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = m_interfaces[i].getName();
        }
        return result;
    }

    String getSpecies()
    {
        return getSpecies(m_species);
    }
    
    /**
     * Translates any species code, not only this type's; an unmatched code gives "No Designation".
     */
    String getSpecies(final long species)
    {
        String text = "No Designation";
        if (species == MemoryManager.SpeciesStruct)
        {
            text = "Structure";
        }
        else if (species == MemoryManager.SpeciesException)
        {
            text = "Exception";
        }
        else if (species == MemoryManager.SpeciesSequence)
        {
            text = "Sequence";
        }
        else if (species == MemoryManager.SpeciesArray)
        {
            text = "Array";
        }
        else if (species == MemoryManager.SpeciesUnion)
        {
            text = "Union";
        }
        else if (species == MemoryManager.SpeciesEntitySingleton)
        {
            text = "Singleton Entity";
        }
        else if (species == MemoryManager.SpeciesEnum)
        {
            text = "Enumeration";
        }
        else if (species == MemoryManager.SpeciesString)
        {
            text = "String";
        }
        else if (species == MemoryManager.SpeciesRole)
        {
            text = "Association Role";
        }
        else if (species == MemoryManager.SpeciesExtentlessEntity)
        {
            text = "Extentless Entity";
        }
        else if (species == MemoryManager.SpeciesOpOneWay)
        {
            text = "Asynchronous Method";
        }
        else if (species == MemoryManager.SpeciesOpTwoWay)
        {
            text = "Synchronous Method";
        }
        else if (species == MemoryManager.SpeciesKeyHashUnique)
        {
            text = "Unique Hash Key";
        }
        else if (species == MemoryManager.SpeciesKeyHashNonUnique)
        {
            text = "Nonunique Hash Key";
        }
        else if (species == MemoryManager.SpeciesKeyTreeUnique)
        {
            text = "Unique RBtree Key";
        }
        else if (species == MemoryManager.SpeciesKeyTreeNonUnique)
        {
            text = "Nonunique RBtree Key";
        }
        else if (species == MemoryManager.SpeciesNative)
        {
            text = "Native Type";
        }
        else if (species == MemoryManager.SpeciesSerializable)
        {
            text = "Serializable Java Type";
        }

        return text;
    }
    
    /**
     * This and the following translators each match a code against MemoryManager constants and
     * fall back to a default label, "Undefined" or "Unknown", when nothing matches.
     */
    String getBehavior(final long behavior)
    {
        String text = "Undefined";
        if (behavior == MemoryManager.BehaviorActive)
        {
            text = "Has State Machine";
        }
        else if (behavior == MemoryManager.BehaviorPassive)
        {
            text = "No State Machine";
        }
        return text;
    }
    
    String getImplService(final long service)
    {
        String text = "Undefined";
        if (service == MemoryManager.ImplServiceDispatched)
        {
            text = "Dispatched";
        }
        else if (service == MemoryManager.ImplServiceBuiltIn)
        {
            text = "Built-in";
        }
        return text;
    }
    
    String getTransactionIsolation(final long isolation)
    {
        String text = "Unknown";
        if (isolation == MemoryManager.TxnSerializable)
        {
            text = "Serializable";
        }
        else if (isolation == MemoryManager.TxnReadCommittedSnapshot)
        {
            text = "Read Committed Snapshot";
        }
        else if (isolation == MemoryManager.TxnReadCommitted)
        {
            text = "Read Committed";
        }
        else if (isolation == MemoryManager.TxnReadUncommitted)
        {
            text = "Read Uncommitted";
        }
        return text;
    }
    
    String getLockMemory(final long memory)
    {
        String text = "Unknown";
        if (memory == MemoryManager.TxnLockMemoryDynamic)
        {
            text = "Dynamic";
        }
        else if (memory == MemoryManager.TxnLockMemoryEmbedded)
        {
            text = "Embedded";
        }
        return text;
    }
    
    String getLockType(final long type)
    {
        String text = "Unknown";
        if (type == MemoryManager.MLockTypeMutex)
        {
            text = "Mutex";
        }
        else if (type == MemoryManager.MLockTypeRW)
        {
            text = "Read-Write";
        }
        return text;
    }
    
    String getTypeDescriptorState(final long state)
    {
        String text = "Unknown";
        if (state == MemoryManager.TypeCreated)
        {
            text = "Created";
        }
        else if (state == MemoryManager.TypeMismatched)
        {
            text = "Mismatched";
        }
        else if (state == MemoryManager.TypeActive)
        {
            text = "Active";
        }
        return text;
    }
    
    String getSlotDescriptorLifeTime(final long lifeTime)
    {
        String text = "Unknown";
        if (lifeTime == MemoryManager.LifeTimePersistent)
        {
            text = "Persistent";
        }
        else if (lifeTime == MemoryManager.LifeTimeTransient)
        {
            text = "Transient";
        }
        return text;
    }
    
    String getSlotDescriptorBound(final long bound)
    {
        String text = "Unknown";
        if (bound == MemoryManager.Bound)
        {
            text = "Bound";
        }
        else if (bound == MemoryManager.Unbound)
        {
            text = "Unbound";
        }
        return text;
    }
    
    /**
     * Type codes map to the exact names of their MemoryManager constants.
     */
    String getSlotDescriptorTypeCode(final long typeCode)
    {
        String text = "Unknown";
        if (typeCode == MemoryManager.tkShort)
        {
            text = "tkShort";
        }
        else if (typeCode == MemoryManager.tkLong)
        {
            text = "tkLong";
        }
        else if (typeCode == MemoryManager.tkLongLong)
        {
            text = "tkLongLong";
        }
        else if (typeCode == MemoryManager.tkUShort)
        {
            text = "tkUShort";
        }
        else if (typeCode == MemoryManager.tkULong)
        {
            text = "tkULong";
        }
        else if (typeCode == MemoryManager.tkULongLong)
        {
            text = "tkULongLong";
        }
        else if (typeCode == MemoryManager.tkFloat)
        {
            text = "tkFloat";
        }
        else if (typeCode == MemoryManager.tkDouble)
        {
            text = "tkDouble";
        }
        else if (typeCode == MemoryManager.tkBoolean)
        {
            text = "tkBoolean";
        }
        else if (typeCode == MemoryManager.tkChar)
        {
            text = "tkChar";
        }
        else if (typeCode == MemoryManager.tkOctet)
        {
            text = "tkOctet";
        }
        else if (typeCode == MemoryManager.tkByte)
        {
            text = "tkByte";
        }
        else if (typeCode == MemoryManager.tkObjectReference)
        {
            text = "tkObjectReference";
        }
        else if (typeCode == MemoryManager.tkStruct)
        {
            text = "tkStruct";
        }
        else if (typeCode == MemoryManager.tkEnum)
        {
            text = "tkEnum";
        }
        else if (typeCode == MemoryManager.tkString)
        {
            text = "tkString";
        }
        else if (typeCode == MemoryManager.tkBinary)
        {
            text = "tkBinary";
        }
        else if (typeCode == MemoryManager.tkSequence)
        {
            text = "tkSequence";
        }
        else if (typeCode == MemoryManager.tkArray)
        {
            text = "tkArray";
        }
        else if (typeCode == MemoryManager.tkException)
        {
            text = "tkException";
        }
        else if (typeCode == MemoryManager.tkVoid)
        {
            text = "tkVoid";
        }
        else if (typeCode == MemoryManager.tkOffset)
        {
            text = "tkOffset";
        }
        else if (typeCode == MemoryManager.tkSize)
        {
            text = "tkSize";
        }
        else if (typeCode == MemoryManager.tkWChar)
        {
            text = "tkWChar";
        }
        else if (typeCode == MemoryManager.tkAny)
        {
            text = "tkAny";
        }
        else if (typeCode == MemoryManager.tkNative)
        {
            text = "tkNative";
        }
        else if (typeCode == MemoryManager.tkType)
        {
            text = "tkType";
        }
        else if (typeCode == MemoryManager.tkUnion)
        {
            text = "tkUnion";
        }
        else if (typeCode == MemoryManager.tkDate)
        {
            text = "tkDate";
        }
        return text;
    }
    
    /**
     * Sums the item counts of every hash table by asking the memory manager at call time, so the
     * figure tracks memory rather than a cached value. A table whose count fails to decode adds
     * nothing while the others still count, and a descriptor without hash tables reports 0.
     */
    long getNumberInstances()
    {
        int result = 0;
        if (m_objectHashAddresses != null)
        {
            for (Address addr : m_objectHashAddresses)
            {
                try
                {
                    result += m_memoryManager.getNumHashItems(addr);
                }
                catch (DecodeException e)
                {
                }
            }
        }
        return result;
    }
    
    Address[] getObjectHashAddresses()
    {
        return m_objectHashAddresses;
    }
    
    String getDescription()
    {
        return m_description;
    }
    
    String getName()
    {
        return m_name;
    }
    
    public Type getContainedType()
    {
        return m_containedType;
    }
    
    Address getSlotDescriptionAddress()
    {
        return m_slotDescriptionAddress;
    }
    
    long getNumberKeys()
    {
        return m_numberKeys;
    }
    
    long getFixedObjectSize()
    {
        return m_fixedObjectSize;
    }
    
    long getLockMemoryType()
    {
        return m_lockMemoryType;
    }
    
    public String toString()
    {
        return m_name;
    }
	
	/**
	 * Decodes the descriptor object once and reads each field by slot name from that one slot
	 * array.
	 */
	private void readTypeDescriptor() throws DecodeException
	{
		final TkSlot[] slots = m_memoryManager.decodeObject(m_address);
		
		m_type = ((TkType) getSlot(slots, "type")).
			getValue();
		{
			// The names slot is an array of strings; only its first entry becomes the name, so the
			// array must hold at least one.
			final Address array = getSlot(slots, "names").getAddress();
			final Address addresses[] = 
				m_memoryManager.decodeOSArray(array);
			m_name = getString(addresses[0]);
        }
		m_description = getString(getSlot(slots, "description").
		    getAddress());
		m_implArchType = ((TkULong) getSlot(slots, "implArchType")).
		    getValue();
        m_containedType  = ((TkType) getSlot(slots, "containedType")).
            getValue();
		// Species must be set before getInterfaces and getObjectHash run below, since both branch
		// on it.
		m_species = ((TkEnum) getSlot(slots, "species")).
			getValue();
		m_behavior = ((TkEnum) getSlot(slots, "behavior")).
			getValue();
        m_lockMemoryType = ((TkEnum) getSlot(slots, "txnLockMemoryType")).
            getValue();
		m_fixedObjectSize = ((TkSize) getSlot(slots, "objectSize")).
			getValue();
        m_slotDescriptionAddress = getSlot(slots, "slotDescs").
            getAddress();
        m_numberOfSlots = ((TkSize) getSlot(slots, "numberSlots")).
            getValue();
        m_numberKeys = ((TkSize) getSlot(slots, "numKeyTypes")).
            getValue();
        // These three reads come last because they depend on species and on fields already
        // decoded.
        getTagValues(slots);
        getInterfaces(slots);
		getObjectHash(slots);
	}
    
    private void getObjectHash(final TkSlot[] slots) throws DecodeException
    {
        // An offset of zero marks a type without an object hash and leaves m_objectHashAddresses
        // null.
        final TkOffset objHash = (TkOffset) getSlot(slots, "objHash");

        if (objHash.getValue().getOffset() != 0)
        {
            final TkSlot[] hashSlots = m_memoryManager.decodeObject(objHash.
                getValue());
            // The hash object's slots are looked up under the fixed object-hash type id, not this
            // descriptor's own type.
            final TkArray hashArray = (TkArray) m_memoryManager.getSlot(
                MemoryManager.OS_TYPEID_OBJECT_HASH, hashSlots, 
                "objHashArray");
                
            final Address address = hashArray.getAddress();
            
            // The element type of the hash array supplies the byte size of one hash table.
            final TypeDescriptor typeDescriptor = m_memoryManager.
                getTypeDescriptor(address.getType());
                
            final long maxLength = hashArray.getMaxLength();
            final long objectSize = typeDescriptor.getFixedObjectSize();
            
                // The array must hold a whole, non-zero number of tables.
                assert maxLength >= objectSize : maxLength +
                    ":" + objectSize; 
                assert maxLength >= 0 : maxLength; 
                assert objectSize > 0 : objectSize;
                assert maxLength % objectSize == 0 : maxLength +
                    ":" + objectSize;
            // Check the species of this type (Entity extent 
            // or extentless Entity).
            int size = 1;
            // Only extentless entities use every table in the array; other species keep just the
            // first. With maxLength 64 and objectSize 16 that gives 4 tables.
            if (m_species == MemoryManager.SpeciesExtentlessEntity)
            {
                size = (int) (maxLength/objectSize);
            }
            m_objectHashAddresses = new Address[size];
            for (int i = 0; i < size; i++)
            {
                // Each table address steps objectSize bytes from the array start: base, base+16,
                // base+32 and base+48 in the example above.
                m_objectHashAddresses[i] = new Address(address.getType(), 
                    address.getOffset() + (i*objectSize), Address.Encoding.SLOT);
            }           
        }

    }
    
    /**
     * Reads each element of the tagValues array as a name and long value pair, keeping the array's
     * order.
     */
    private void getTagValues(final TkSlot[] slots) throws DecodeException
    {
        final Address tagValuesArray = getSlot(slots, "tagValues").
            getAddress();
            
        final Address[] tagValues = m_memoryManager.decodeOSArray(tagValuesArray);
        m_tagValues = new TagValue[tagValues.length];
        for (int i = 0; i < m_tagValues.length; i++)
        {
            // Each element is an object of its own, so its slots are found through its address
            // rather than this descriptor's type.
            final Address tagName = getSlot(tagValues[i], "tag").getAddress();
            TagValue tagValue = new TagValue(getString(tagName), 
                ((TkLong) getSlot(tagValues[i], "value")).
                getValue());
            m_tagValues[i] = tagValue;
        }
    }
    
    private void getInterfaces(final TkSlot[] slots) throws DecodeException
    {
        // Non-entity types skip this read, so m_interfaces stays null for them.
        if (!isEntity())
        {
            return;
        }
        // Interfaces array is in entity with extent and extentless 
        // entity types.
        final Address interfaces = getSlot(slots, "interfaces").
            getAddress();
        // Each element is an object whose name slot holds the interface name.
        final Address[] interfaceNames = m_memoryManager.decodeOSArray(interfaces);        
        assert interfaceNames != null : interfaces;
        m_interfaces = new Interface[interfaceNames.length];
        for (int i = 0; i < m_interfaces.length; i++)
        {
            final Address interfaceName = getSlot(interfaceNames[i], "name").
                getAddress();
            m_interfaces[i] = new Interface(getString(interfaceName));
        }        
    }
	
    /**
     * Finds a named slot among this descriptor's already decoded slots, resolving the name through
     * the descriptor's own type.
     */
    private TkSlot getSlot(final TkSlot[] slots, final String name) 
        throws DecodeException
    {
        return m_memoryManager.getSlot(m_address.getType(), slots, name);
    }
    
	/**
	 * Finds a named slot of another object, resolved from that object's address.
	 */
	private TkSlot getSlot(final Address address, final String name) 
        throws DecodeException
	{
		return m_memoryManager.getSlot(address, name);
	}
	
	/**
	 * Decodes a string object and returns its text.
	 */
	private String getString(final Address address) throws DecodeException
	{
        return m_memoryManager.decodeOSString(address).getContents();
	}
    
    /**
     * One interface name of an entity type.
     */
    private static class Interface
    {
        private Interface(final String name)
        {
            m_name = name;
        }
        
        private String getName()
        {
            return m_name;
        }
        
        private final String m_name;
    }
    
    /**
     * A name and value pair; enumerations use it for labels and arrays use its value as a
     * dimension size.
     */
    private static class TagValue
    {
        TagValue(final String name, final long value)
        {
            m_name = name;
            m_value = value;
        }
        
        String getName()
        {
            return m_name;
        }
        
        long getValue()
        {
            return m_value;
        }
        
        private final String m_name;
        private final long m_value;
    }
	
	private final Address m_address;
	private final MemoryManager m_memoryManager;
	
    /**
     * Species code read from memory; it drives isEntity, isSequence, hasSlotInfo, the hash table
     * count and the renderer choice.
     */
    private long m_species;
	private Type m_type;
    private long m_numberOfSlots;    
    /**
     * Null only for descriptors built from given values.
     */
    private TagValue[] m_tagValues;
    private Interface[] m_interfaces;
    /**
     * One address per hash table, or null when the type has no object hash.
     */
    private Address[] m_objectHashAddresses;
    private String m_description;
    private long m_behavior;
    private long m_implArchType;
    private long m_lockMemoryType;
    private long m_fixedObjectSize;
    private long m_numberKeys;
    private Address m_slotDescriptionAddress;
    private Type m_containedType;
    
	private String m_name;
    
}
