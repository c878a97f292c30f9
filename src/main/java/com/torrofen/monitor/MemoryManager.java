package com.torrofen.monitor;

import com.torrofen.monitor.types.TkEnum;
import com.torrofen.monitor.types.TkObjectReference;
import com.torrofen.monitor.types.TkOffset;
import com.torrofen.monitor.types.TkSequence;
import com.torrofen.monitor.types.TkSize;
import com.torrofen.monitor.types.TkSlot;
import com.torrofen.monitor.types.TkStruct;
import com.torrofen.monitor.types.TkType;
import com.torrofen.monitor.types.TkULong;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The MemoryManager is a JNI interface to a native engine for decoding
 * shared memory.
 */
public class MemoryManager {
	/**
	 * Indicates to what level of detail to attempt to decode memory.
	 * @see setDecoding()
	 */
	public enum DecodingMode {
		/**
		 * Decode to objects in this model
		 */
		MODEL,
		/**
		 * Decode to predefined types with system-level knowledge and interpretation
		 */
		SYSTEM,
		/**
		 * Assume all memory is just a flat set of 64-bit types with no interpretation other
		 * than the type of the primitive is indicated 
		 */
		PRIMITIVE
	}
	
	// Predefined types
	static public Type DSE_TYPEID_NONE;
	static public Type DSE_TYPEID_HASHBUCKET;
	static public Type DSE_TYPEID_SMARTHASH_BUCKET;
	static public Type DSE_TYPEID_LISTBUCKET;
	static public Type DSE_TYPEID_TD;
	static public Type DSE_TYPEID_MEMMGR_INFO;
	static public Type DSE_TYPEID_INT16;
	static public Type DSE_TYPEID_INT32;
	static public Type DSE_TYPEID_INT64;
	static public Type DSE_TYPEID_UINT16;
	static public Type DSE_TYPEID_UINT32;
	static public Type DSE_TYPEID_UINT64;
	static public Type DSE_TYPEID_FLOAT;
	static public Type DSE_TYPEID_DOUBLE;
	static public Type DSE_TYPEID_BOOLEAN;
	static public Type DSE_TYPEID_CHAR;
	static public Type DSE_TYPEID_OCTET;
	static public Type DSE_TYPEID_BYTE;
	static public Type DSE_TYPEID_VOID;
	static public Type DSE_TYPEID_DATETIME;
	static public Type DSE_TYPEID_BYTES;
	static public Type DSE_TYPEID_ENUM;
	static public Type DSE_TYPEID_TIMER;
	static public Type DSE_TYPEID_EVENT;
	static public Type DSE_TYPEID_TIMESTAMP;
	static public Type DSE_TYPEID_SIZE;
	static public Type DSE_TYPEID_TYPESPEC;
	static public Type DSE_TYPEID_OID_RANGE;
	static public Type DSE_TYPEID_WCHAR;
	static public Type DSE_TYPEID_OFFSET;
	static public Type DSE_TYPEID_MUTEX;
	static public Type DSE_TYPEID_MUTEX_NOLOG;
	static public Type DSE_TYPEID_HASH;
	static public Type DSE_TYPEID_SMARTHASH;
	static public Type DSE_TYPEID_LIST;
	static public Type DSE_TYPEID_CONDVAR;
	static public Type DSE_TYPEID_TIMESPEC;
	static public Type DSE_TYPEID_OBJREF;
	static public Type DSE_TYPEID_SMARTREF;
	static public Type OS_TYPEID_SLOT_DESC;
	static public Type OS_TYPEID_STATE_MANAGER;
	static public Type OS_TYPEID_TYPE_DESC;
	static public Type OS_TYPEID_ARRAY;
	static public Type OS_TYPEID_ANY;
	static public Type OS_TYPEID_PROXY_OBJECT;
	static public Type OS_TYPEID_STRING;
	static public Type OS_TYPEID_BINARY;
	static public Type OS_TYPEID_OBJ_SETS;
	static public Type OS_TYPEID_OBJECT_HASH;
	static public Type DE_TYPEID_PARTITION;
	
	// PredefDomainIds
	static public long DSE_DOMID_SYS;

	// Species
	static public long SpeciesBogus;
	static public long SpeciesStruct;
	static public long SpeciesException;
	static public long SpeciesSequence;
	static public long SpeciesArray;
	static public long SpeciesUnion;
	static public long SpeciesEntitySingleton;
	static public long SpeciesEnum;
	static public long SpeciesString;
	static public long SpeciesRole;
	static public long SpeciesExtentlessEntity;
	static public long SpeciesOpOneWay;
	static public long SpeciesOpTwoWay;
	static public long SpeciesKeyHashUnique;
	static public long SpeciesKeyHashNonUnique;
	static public long SpeciesKeyTreeUnique;
	static public long SpeciesKeyTreeNonUnique;
	static public long SpeciesNative;
	static public long SpeciesSerializable;

	// Behavior
	static public long BehaviorActive;
	static public long BehaviorPassive;

	// Implementor
	static public long ImplServiceDispatched;
	static public long ImplServiceBuiltIn;

	// TxnMechanism
	static public long TxnSerializable;
	static public long TxnReadCommittedSnapshot;
	static public long TxnReadCommitted;
	static public long TxnReadUncommitted;

	// TxnLockMemory
	static public long TxnLockMemoryDynamic;
	static public long TxnLockMemoryEmbedded;

	// MutexLockType
	static public long MLockTypeMutex;
	static public long MLockTypeRW;

	// TypeDescriptor State
	static public long TypeCreated;
	static public long TypeMismatched;
	static public long TypeActive;

	// ObjectAccessType
	static public long ReadImage;
	static public long WriteImage;

	// Cardinality
	static public long CardinalityBogus;
	static public long CardinalityMany;
	static public long CardinalitySingleton;

	// TEnv State
	static public long TEnvBogus;
	static public long TEnvIdle;

	// SerialLengthSize
	static public long SerialLengthSize;
	
	// Size of TypeId
	static public long SerialTypeSize;
	
	// IAPolicy
	static public long DSE_IA_INVALID;
	static public long DSE_IA_SOFTWIRE;
	static public long DSE_IA_JAVA;

	// MemoryManagerLifeTime
	static public long LifeTimePersistent;
	static public long LifeTimeTransient;

	// PageBinding
	static public long Bound;
	static public long Unbound;

	// Contained Type Constants
	static public long tkShort;
	static public long tkLong;
	static public long tkLongLong;
	static public long tkUShort;
	static public long tkULong;
	static public long tkULongLong;
	static public long tkFloat;
	static public long tkDouble;
	static public long tkBoolean;
	static public long tkChar;
	static public long tkOctet;
	static public long tkByte;
	static public long tkObjectReference;
	static public long tkStruct;
	static public long tkEnum;
	static public long tkString;
	static public long tkBinary;
	static public long tkSequence;
	static public long tkArray;
	static public long tkException;
	static public long tkVoid;
	static public long tkOffset;
	static public long tkSize;
	static public long tkWChar;
	static public long tkAny;
	static public long tkNative;
	static public long tkType;
	static public long tkUnion;
	static public long tkDate;

	/**
	 * For support in PropertyChange messages.
	 */
	public static final String SHMEM = "SharedMemory";

	/**
	 * Contains information about the active transaction being run by one server engine
	 * instance.
	 */
	public class TransactionInfo {
		/**
		 * The offset of the current active transaction in shared memory
		 */
		Address envOffset;
		/**
		 * The ID of the session in which the active transaction is running
		 */
		long envId;
		/**
		 * The ID of the active transaction
		 */
		long tranId;
		/**
		 * The ID of the server engine instance running the active transaction
		 */
		long engineInstance;
		/**
		 * Array of ObjectReferences contained in objects locked by the active transaction 
		 */
		Address [] objrefs;
	}

	private boolean m_isAttached;
	private final HashMap<Type, TypeDescriptor> m_typeDescriptors;
	private Address m_transactionHash;
	private File m_path;
	/**
	 * Native handle for the attached file, passed to every native call; 0 when not attached.
	 */
	private long m_address;
	private final PropertyChangeSupport m_props;
	private DecodingMode m_decodingMode;

	static {
		System.loadLibrary("memorymanager");
	}

	/**
	 * Create an instance of a MemoryManager. Constructing a MemoryManager does not attach
	 * to shared memory; call the open() method to attach to a file.
	 */
	public MemoryManager() {
		// The static constants above are filled by native code here. Until a MemoryManager is
		// built, they hold null and 0, and every construction fills them again.
		initializeConstants();
		m_typeDescriptors = new HashMap<Type, TypeDescriptor>();
		m_props = new PropertyChangeSupport(this);
		m_decodingMode = DecodingMode.MODEL;
	}

	/**
	 * @return the path of the shared memory file currently open
	 */
	public File getPath() {
		return m_path;
	}

	/**
	 * @return the set of Types for which TypeDescriptors exist
	 */
	public Set<Type> getRegisteredTypes() {
		// This is the live key view of the descriptor map, so it changes when open() clears and
		// refills it.
		return m_typeDescriptors.keySet();
	}

	/**
	 * Open a new file for decoding.
	 * @param path the path of the shared memory file to open
	 * @throws DecodeException if the file cannot be opened for decoding
	 */
	public void open(File path) throws DecodeException {
		// The previous mapping is released first so the handle and types of two files never mix.
		if (m_isAttached) {
			detach(m_address);
			m_isAttached = false;
		}
		// Descriptors belong to the old file and are discarded before the new one is read.
		m_typeDescriptors.clear();
		m_address = 0;
		File oldpath = m_path;
		m_path = null;
		try {
			m_address = attach(path.getPath());
			// File should be attached at this point
			m_path = path;
			m_isAttached = true;
		} finally {
        	m_props.firePropertyChange(SHMEM, oldpath, null);
           	m_props.firePropertyChange(SHMEM, null, m_path);
		}
		// Read the bootstrap types...
		getSystemTypes(m_address, new TypeDescriptorCallback() {
			public void addTD(long systemDomain, long typeId, long specificDesc,
					long containedDomainId, long containedTypeId,
					long slotDomainId, long slotTypeId,
					long slotDesc, long fixedObjectSize, long numberSlots, String name) {
			Type type = new Type(systemDomain, typeId);
			Type slotType = new Type(slotDomainId, slotTypeId);
			Type containedType = new Type(containedDomainId, containedTypeId);
			Address desc = new Address(type, specificDesc, Address.Encoding.SLOT);
			Address slotDescAddress = new Address(slotType, slotDesc, Address.Encoding.SLOT);
			TypeDescriptor td = new TypeDescriptor(desc, name,
					containedType, fixedObjectSize,
					numberSlots, slotDescAddress);
			addTypeDescriptor(td);
			}});
		// Decode the rest of them
		scanTypes();
	}
	
	void scanTypes() throws DecodeException {
		try {
			// Brute force - all TypeDescriptors are found in the state manager's type
			// hash, which must be linearly scanned.  First we go get the state manager
			Address stateManager;
			TkSlot [] slots;
			// The memory manager info object is read at offset 0.
			Address memInfo = new Address(DSE_TYPEID_MEMMGR_INFO, 0, Address.Encoding.SLOT);
			slots = decodeObject(memInfo);
			Address [] list = decodeList(((TkStruct)getSlot(memInfo.getType(), slots, "uDataList")).getAddress());
			stateManager = null;
			// Only the first entry whose dataType is the state manager is used. If none is found,
			// no further types are registered and m_transactionHash is left unchanged.
			for (Address slotAddress : list) {
				slots = decodeObject(slotAddress);
				if (((TkType)getSlot(slotAddress.getType(), slots, "dataType")).getValue().equals(OS_TYPEID_STATE_MANAGER)) {
					TkOffset smo = (TkOffset)getSlot(slotAddress.getType(), slots, "dataOffset");
					stateManager = new Address(OS_TYPEID_STATE_MANAGER, smo.getValue().getOffset(), Address.Encoding.SLOT);
					break;
				}
			}
			if (stateManager != null) {
				slots = decodeObject(stateManager);
				m_transactionHash = getSlot(stateManager.getType(), slots, "envHashtbl").getAddress(); // Transactions
				Address [] addrs = decodeHash(((TkStruct)getSlot(stateManager.getType(), slots, "tdTypeHash")).getAddress()); // Type List
				// Hash results can end in null entries; the walk stops at the first one.
				for (Address address : addrs)
					if (address == null)
						break;
					else
						addTypeDescriptor(new TypeDescriptor(this, address));
			}
		} catch (ClassCastException cce) {
			throw new DecodeException(cce);
		}
	}
	
	/**
	 * Detect all of the current active transactions at the moment - if any - and return
	 * appropriate transaction information as TransactionInfo objects.  While a MemoryManager
	 * is attached to a file, the server could change its state, creating or destroying
	 * active transactions.
	 * @return an array of TransactionInfo objects, empty if there are no active transactions.
	 * @throws DecodeException if the transaction info cannot be decoded
	 */
	public TransactionInfo[] getTransactions() throws DecodeException {
		if (!m_isAttached || m_transactionHash == null) {
			return new TransactionInfo[0];
		}
		Address [] addrs = decodeHash(m_transactionHash);
		int cnt = 0;
		// Counts entries up to the first null. Idle and bogus transactions are then skipped, so
		// fewer than cnt may be filled, and the array is clipped at the end.
		for (Address address : addrs)
			if (address == null)
				break;
			else
				++cnt;
		TransactionInfo [] tran = new TransactionInfo[cnt];
		int c = 0;
		for (int i = 0; i < cnt; i++) {
			TkSlot [] slots = decodeObject(addrs[i]);
			long state = ((TkEnum)getSlot(addrs[i].getType(), slots, "state")).getValue();
			if (state == TEnvBogus || state == TEnvIdle)
				continue;
			tran[c] = new TransactionInfo();
			Address location = getSlot(addrs[i].getType(), slots, "tenvId").getAddress();
			TkSlot [] objs = decodeObject(location);
			tran[c].envOffset = ((TkOffset)getSlot(location.getType(), objs, "envOffset")).getValue();
			tran[c].envId = ((TkULong)getSlot(location.getType(), objs, "envId")).getValue();
			tran[c].tranId = ((TkULong)getSlot(location.getType(), objs, "tranId")).getValue();
			tran[c].engineInstance = ((TkULong)getSlot(addrs[i].getType(), slots, "engineInstance")).getValue();
			// Run all of the proxy objects that are locked
			HashSet<ObjectReference> set = new HashSet<ObjectReference>();
			{
			Address proxyHash = getSlot(addrs[i].getType(), slots, "proxyHash").getAddress();
			long numHash = getNumHashItems(proxyHash);
			Address [] proxies = decodeHash(proxyHash);
			// Bounded by the hash's item count, not the array length; the array may end in nulls,
			// which are skipped.
			for (int j = 0; j < numHash; j++) {
				if (proxies[j] == null)
					continue;
				TkSlot [] proxy = decodeObject(proxies[j]);
				TkOffset proxyOffset = (TkOffset)getSlot(proxies[j].getType(), proxy, "proxyOffset");
				TkEnum pageType = (TkEnum)getSlot(proxies[j].getType(), proxy, "pageType");
				Address pma = new Address(OS_TYPEID_PROXY_OBJECT, proxyOffset.getValue().getOffset(), Address.Encoding.SLOT);
				TkSlot[] po = decodeObject(pma);
				TkObjectReference objr = (TkObjectReference)getSlot(pma.getType(), po, "objr");
				TkSlot pagedata = getSlot(proxies[j].getType(), proxy, "pageData");
				ObjectReference objref = objr.getValue();
				// The page address recorded here is then used by getObjectAddress() in place of
				// computing from the proxy.
				objref.setPageAddress(pagedata.getAddress(), pageType.getValue());
				set.add(objref);
			}}
			// Run all of the objects held in the transaction's locks array
			int numLocks = (int)((TkSize)getSlot(addrs[i].getType(), slots, "numLocksInTran")).getValue();
			Address locksArray = ((TkOffset)getSlot(addrs[i].getType(), slots, "locksArray")).getValue();
			// Lock entries are fixed-size records laid out back to back. With size 24, entry 2 is
			// at the array offset plus 48.
			int sz = (int) getTypeDescriptor(locksArray.getType()).getFixedObjectSize();
			for (int j = 0; j < numLocks; j++) {
				Address slock = new Address(locksArray.getType(), locksArray.getOffset() + sz * j, Address.Encoding.SLOT);
				slots = decodeObject(slock);
				TkOffset offset = (TkOffset)getSlot(slock.getType(), slots, "lockOffset");
				slots = decodeObject(offset.getValue());
				TkOffset lockProxyOffset = (TkOffset)getSlot(offset.getType(), slots, "proxyOffset");
				slots = decodeObject(new Address(OS_TYPEID_PROXY_OBJECT, lockProxyOffset.getValue().getOffset(), Address.Encoding.SLOT));
				TkObjectReference objr = (TkObjectReference)getSlot(offset.getType(), slots, "objr");
				set.add(objr.getValue());
			}
			tran[c].objrefs = new Address[set.size()];
			Iterator<ObjectReference> i2 = set.iterator();
			for (int j = 0; i2.hasNext(); j++)
				tran[c].objrefs[j] = i2.next();
			c++;
		}
		// Clip it
		{ TransactionInfo [] tran2 = new TransactionInfo[c]; System.arraycopy(tran, 0, tran2, 0, c); tran = tran2; }
		return tran;
	}

	/**
	 * @param forType The type of object to fetch - which is the type of the object in the query for the object - not
	 * the type of the object which is allocated in shared memory
	 * @param start The position to read in the type extent in which to start, 0-based
	 * @param count The max number of object references to return to the caller
	 * @return an array of ObjectReferences which describe the object extent.  Use
	 * getProxyAddress() and getObjectAddress() to fill out ObjectReferences in more detail
	 * @throws DecodeException if this call cannot complete successfully
	 */
	public ObjectReference [] getObjectExtent(Type forType, int start, int count) throws DecodeException {
		// These checks run only with assertions enabled; a count of 0 is not rejected otherwise.
		assert count > 0 : count;
		assert start >= 0 : start;
		Address [] ohs = getTypeDescriptor(forType).getObjectHashAddresses();
		if (ohs == null) {
			String msg = Monitor.getResourceManager().getString("ERROR_NO_OBJECT_HASH");
			throw new DecodeException(MessageFormat.format(msg, forType));
		}
		Address [] a = new Address[count];
		int p = 0;
		int c = 0;
		// p counts the items in the hashes before hash i, so whole hashes lying before start are
		// skipped. With hashes of 5 and 10 items and start 7, the first is skipped and the second
		// is read from its index 2.
		for (int i = 0; i < ohs.length && c < count; i++) {
			int nh = (int)getNumHashItems(ohs[i]);
			if (p + nh > start) {
				int s = p > start ? 0 : start - p;
				// Asks for at most nh entries; copying stops at count or at the first null entry.
				Address [] b = decodeHash(ohs[i], s, count > nh ? nh : count);
				for (int j = 0; j < b.length && c < count && b[j] != null; j++, c++)
					a[c] = b[j];
			}
			p += nh;
		}
		ObjectReference[] o = new ObjectReference[c];
		// Only the proxy address is set here. The object address is left for getObjectAddress().
		for (int i = 0; i < c; i++) {
			TkSlot [] slots = decodeObject(a[i]);
			o[i] = ((TkObjectReference)getSlot(a[i].getType(), slots, "objr")).getValue();
			o[i].setProxyAddress(a[i]);
		}
		return o;
	}
	
	/**
	 * Decode a Global Sequence with a Native data type
	 * @param address - an Address identifying the OSArray structure
	 * @return an Address[] of the objects in the sequence.  An array of 0 elements indicates
	 * that the OSArray is empty
	 * @throws DecodeException if decoding failed
	 */
	Address [] decodeOSArray(Address address) throws DecodeException {
		// We follow the data pointer of the OSArray and decode the elements
		// serialized after it.
		long arrayOffset;
		long baseOffset;
		ByteBuffer bb = ByteBuffer.wrap(readMemory(address, SerialLengthSize));
		bb.order(ByteOrder.nativeOrder());
		arrayOffset = bb.getLong();
		// A zero data offset means the array has no body, so it is empty.
		if (arrayOffset == 0)
			return new Address[0];
		Address arrayAddress = new Address(address.getType(), arrayOffset, Address.Encoding.SLOT);
		// getLong reads 8 bytes, so every read of SerialLengthSize bytes here needs
		// SerialLengthSize to be at least 8.
		bb = ByteBuffer.wrap(readMemory(arrayAddress, SerialLengthSize));
		bb.order(ByteOrder.nativeOrder());
		// Skip fArray - we will always assume that the OSArray is serialized
		bb.getLong();
		baseOffset = SerialLengthSize;
		// The array body is treated as serialized from here on. Elements start SerialLengthSize
		// bytes past this address, after the element count.
		arrayAddress = new Address(arrayAddress.getType(), arrayAddress.getOffset() + 8L, Address.Encoding.SERIALIZED);
		bb = ByteBuffer.wrap(readMemory(arrayAddress, SerialLengthSize));
		bb.order(ByteOrder.nativeOrder());
		// Read the number of elements in the sequence
		int elementCount = (int)bb.getLong();
		// Uses the descriptor's contained type when there is one, otherwise the array's own type.
		Type type = getTypeDescriptor(address.getType()).getContainedType();
		if (type == null)
			type = address.getType(); // Otherwise the element type is encoded in the address
		TypeDescriptor td = getTypeDescriptor(type);
		// Entity elements are stored as object references, so they are decoded with the objref
		// descriptor.
		if (td.isEntity()) { // Entities are stored as object references
			type = DSE_TYPEID_OBJREF;
			td = getTypeDescriptor(type);
		}
		Address [] elements = new Address[elementCount];
		// The counter is reused as the fill index; the array length keeps the count.
		elementCount = 0;
		while (elementCount < elements.length) {
			elements[elementCount] = new Address(type, arrayAddress.getOffset() + baseOffset, arrayAddress.getDataEncoding());
			// Strings and sequences carry a length prefix, so their size is the prefix plus the
			// length. With an 8-byte prefix and 5 bytes of data the next element starts 13 bytes
			// on. Other elements are sized by their non-null slots.
			if (!elements[elementCount].getType().equals(OS_TYPEID_STRING) && !td.isSequence()) {
				TkSlot [] slots = decodeObject(elements[elementCount]);
				for (TkSlot slot : slots)
					if (!slot.isNull())
						baseOffset += slot.calcSize(slot.getType());
			} else {
				bb = ByteBuffer.wrap(readMemory(elements[elementCount], SerialLengthSize));
				bb.order(ByteOrder.nativeOrder());
				baseOffset += SerialLengthSize + bb.getLong();
			}
			elementCount++;
		}
		return elements;
	}
	
	/**
	 * Decode (predefined type OS_String) data pointed to by an Address of type OS_String
	 * @param address the Address of a variable of type OS_String
	 * @return An UnboundedString which contains access to the contents of the string.
	 * @throws DecodeException if decoding failed
	 */
	UnboundedString decodeOSString(Address address) throws DecodeException {
		Address string;
		long length;
		if (!address.getType().equals(OS_TYPEID_STRING)) {
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_OSSTRING");
			throw new DecodeException(MessageFormat.format(msg, address));
		}
		// A serialized string is its length followed at once by its bytes.
		if (address.getDataEncoding() == Address.Encoding.SERIALIZED) {
			ByteBuffer bb = ByteBuffer.wrap(readMemory(address, SerialLengthSize));
			bb.order(ByteOrder.nativeOrder());
			length = bb.getLong();
			string = new Address(address.getType(), address.getOffset() + SerialLengthSize, Address.Encoding.SLOT);
		} else {
			assert address.getDataEncoding() == Address.Encoding.SLOT;
			ByteBuffer bb = ByteBuffer.wrap(readMemory(address, SerialLengthSize));
			bb.order(ByteOrder.nativeOrder());
			// In slot form the slot holds an offset to a header of two longs, the second being the
			// length. With SerialLengthSize 8 and a header at 1000, the bytes start at 1016.
			long offset = bb.getLong();
			// Offset 0 means no string; an empty one at offset 0 is returned instead of reading
			// memory.
			if (offset == 0) {
				byte [] empty = {};
				return new UnboundedString(new Address(address.getType(), 0, Address.Encoding.SLOT), empty);
			}
			Address sosa = new Address(address.getType(), offset, address.getDataEncoding());
			bb = ByteBuffer.wrap(readMemory(sosa, SerialLengthSize * 2));
			bb.order(ByteOrder.nativeOrder());
			bb.getLong(); // leading field: ignored
			length = bb.getLong();
			string = new Address(sosa.getType(), sosa.getOffset() + SerialLengthSize * 2, Address.Encoding.SLOT);
		}
		byte[] data = readMemory(string, length);
		return new UnboundedString(string, data);
	}
	
	/**
	 * Decode an object to its TkSlot descriptions.
	 * @param address the address of the object to decode.
	 * @return a TkSlot array describing the object.  If an ObjectReference is passed in,
	 * its object address is resolved first.  The MemoryManager of every returned slot
	 * is set to this instance.
	 * @throws DecodeException if something goes wrong...
	 */
	public TkSlot [] decodeObject(Address address) throws DecodeException {
		// getObjectAddress stores the resolved proxy and object addresses on the reference before
		// its offset is read below.
		if (address instanceof ObjectReference) {
			getObjectAddress((ObjectReference)address);
		}
		// A missing type is taken from the allocation at this offset and written back into the
		// caller's Address.
		if (address.getType().isNull())
			address.setType(getAllocatedType(address.getOffset()));
		TypeDescriptor td = getTypeDescriptor(address.getType());
		long slotDesc = 0;
		boolean useSlotInfo = false;
		if (td.hasSlotInfo()) {
			slotDesc = 0;
			useSlotInfo = true;
		}
		boolean isSerialized = false;
		if (address.getDataEncoding() == Address.Encoding.SERIALIZED) {
			isSerialized = true;
		}
        // Passes 0 as slot info whether or not the descriptor has slot info; only the useSlotInfo
        // flag changes. The native side gets the raw attach handle, so m_address must be the live
        // one from open().
        TkSlot[] objs = decodeObject(m_address, address.getOffset(), address.getType().getDomainId(), address.getType().getTypeId(), td.getSlotDescriptionAddress().getOffset(), td.getNumberOfSlots(), isSerialized, useSlotInfo, slotDesc);
		for (TkSlot slot : objs)
			slot.setMemoryManager(this);
		// Serialized data packs slots end to end with no fixed layout, so each slot is shifted by
		// the summed sizes of the non-null slots before it. Slot sizes 8, null, 16 give shifts of
		// 8, 8 and 24 to slots 1, 2 and 3. The shift is added to whatever offset the native side
		// already set.
		if (isSerialized) {
			// Serialized slots follow each other: shift each by the sizes of the ones before it
			long offset = 0;
			for (int i = 1; i < objs.length; i++) {
				if (!objs[i - 1].isNull())
					offset += objs[i - 1].calcSize(objs[i - 1].getType());
				objs[i].getSlotAddress().incrementOffset(offset);
			}
		}
		return objs;
	}
	
	/**
	 * Enumerate all allocated objects in shared memory.  Does nothing if not attached.
	 * @param obcb a callback to receive each object found.
	 * @throws DecodeException if the allocation list cannot be decoded.
	 */
	public void getAllocationList(AddressCallback obcb) throws DecodeException {
		if (!m_isAttached)
			return;
		getAllocationList(m_address, obcb);
	}
	
	/**
	 * Calculate an object's proxy and object address based on its objectReference
	 * info.  If the object reference has a page address set, then only that page
	 * is described in the ObjectReference's Address.
	 *
	 * @param objr the object reference for the object to find
	 * @return the object's address.  The address is also set on the ObjectReference.
	 * @throws DecodeException if decoding has completed unsuccessfully.
	 */
	public Address getObjectAddress(ObjectReference objr) throws DecodeException {
		Address proxyAddress = getProxyAddress(objr);
		Address objectAddress;
		// A page address set on the reference takes precedence over the computed object address.
		if (objr.getPageAddress() != null) {
			objectAddress = new Address(objr.getType(), objr.getPageAddress().getOffset(), Address.Encoding.SLOT);
		} else {
			TypeDescriptor td = getTypeDescriptor(objr.getType());
			// Without a page address, the object data is located from the proxy offset using the
			// type's key count and lock memory type.
			objectAddress = new Address(objr.getType(), getObjectDataFromOffset(proxyAddress.getOffset(), td.getNumberKeys(), td.getLockMemoryType()), Address.Encoding.SLOT);
		}
		objr.setAddress(objectAddress);
		return objectAddress;
	}

	/**
	 * Calculate an object's proxy address based on its objectReference info.
	 *
	 * @param objr the object reference for the object to find.
	 * @return the object's proxy address.  Note that the address is also set as the
	 * objectReference's proxy address.
	 * @throws DecodeException if decoding has completed unsuccessfully.
	 */
	public Address getProxyAddress(ObjectReference objr) throws DecodeException {
		TypeDescriptor td = getTypeDescriptor(objr.getType());
		if (td == null) {
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_TYPE");
			throw new DecodeException(MessageFormat.format(msg, objr.getType()));		
		}

		try {
			Address hashLocation = td.getObjectHash(objr.getOid());
			Address proxyAddress = getObjectAddress(m_address, hashLocation.getOffset(), objr.getType().getDomainId(), objr.getType().getTypeId(), objr.getTimestamp(), objr.getOid());
			objr.setProxyAddress(proxyAddress);
			return proxyAddress;
		} catch (DecodeException e) {
			// The inner message is used as a resource key, and the reference is appended for
			// context.
			String msg = Monitor.getResourceManager().getString(e.getMessage());
			msg += ": ";
			msg += objr;
			throw new DecodeException(msg, e);
		}
	}
	
	long getNumHashItems(Address hashAddress) throws DecodeException {
		// Only plain and smart hash tables carry the numItems slot read below.
		if (!hashAddress.getType().equals(DSE_TYPEID_HASH) && !hashAddress.getType().equals(DSE_TYPEID_SMARTHASH)) {
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_HASH_TABLE");
			throw new DecodeException(MessageFormat.format(msg, hashAddress));
		}
		TkSlot [] slots = decodeObject(hashAddress);
		assert getSlot(hashAddress.getType(), slots, "numItems") instanceof TkSize;
		TkSize numItems = (TkSize)getSlot(hashAddress.getType(), slots, "numItems");
		
		return numItems.getValue();
	}
	
	/**
	 * Obtain all hash item Addresses for a Address of a hash table.
	 * If the passed address is of type DSE_TYPEID_SMARTHASH, a SmartHash table is decoded;
	 * otherwise, a regular hash table is decoded.
	 * The resulting buckets are appended into Address[]
	 * @param hashAddress the address of the hash to decode.
	 * @throws DecodeException if decoding has completed unsuccessfully.
	 */
	public Address[] decodeHash(Address hashAddress) throws DecodeException {
		if (!hashAddress.getType().equals(DSE_TYPEID_HASH) && !hashAddress.getType().equals(DSE_TYPEID_SMARTHASH)) {
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_HASH_TABLE");
			throw new DecodeException(MessageFormat.format(msg, hashAddress));
		}
		
		long numHashItems = getNumHashItems(hashAddress);
		
		// All items are requested; the result may still end in null entries.
		return decodeHash(m_address, hashAddress.getOffset(), 0, numHashItems);
	}
	
	/**
	 * Obtain start+count hash item addresses for an Address of a hash table.
	 * If the passed address is of type DSE_TYPEID_SMARTHASH, a SmartHash table is decoded;
	 * otherwise, a regular hash table is decoded.
	 * The resulting buckets are appended into Address[]
	 * @param hashAddress the address of the hash to decode.
	 * @param start the position to start reading the hash, 0-based
	 * @param count the number of hash entries to read.
	 * @throws DecodeException if decoding has completed unsuccessfully.
	 */
	public Address[] decodeHash(Address hashAddress, int start, int count) throws DecodeException {
		if (!hashAddress.getType().equals(DSE_TYPEID_HASH) && !hashAddress.getType().equals(DSE_TYPEID_SMARTHASH)) {
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_HASH_TABLE");
			throw new DecodeException(MessageFormat.format(msg, hashAddress));
		}
		return decodeHash(m_address, hashAddress.getOffset(), start, count);
	}
	
	/**
	 * Obtain all hash item Addresses for an Address of a hash table, grouped by bucket,
	 * with each row representing one bucket. For many cases, the
	 * decodeHash() method is a better choice.
	 * If the passed address is of type DSE_TYPEID_SMARTHASH, a SmartHash table is decoded;
	 * otherwise, a regular hash table is decoded.
	 * @param hashAddress the address of the hash to decode.
	 * @throws DecodeException if decoding has completed unsuccessfully.
	 */
	public Address [][] decodeHashBuckets(Address hashAddress) throws DecodeException {
		if (!hashAddress.getType().equals(DSE_TYPEID_HASH) && !hashAddress.getType().equals(DSE_TYPEID_SMARTHASH)) {
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_HASH_TABLE");
			throw new DecodeException(MessageFormat.format(msg, hashAddress));
		}
		return decodeHashBuckets(m_address, hashAddress.getOffset());
	}
	
	public Address[] decodeList(Address listAddress) throws DecodeException {
		if (!listAddress.getType().equals(DSE_TYPEID_LIST)) {
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_LIST");
			throw new DecodeException(MessageFormat.format(msg, listAddress));
		}
		return decodeList(m_address, listAddress.getOffset());
	}
		
	/**
	 * Read the specified quantity of memory as bytes from the specified location
	 * @param location an address to start reading from
	 * @param length the number of bytes to read.
	 * @return a buffer of the requested field data
	 * @throws DecodeException if decoding has completed unsuccessfully.
	 */
	public byte[] readMemory(Address location, long length) throws DecodeException {
		assert m_isAttached;
		assert length >= 0 : length;
		// Lengths above 1048576 bytes are refused before the int cast below, so the cast cannot
		// overflow.
		if (length > 1048576L) {
			// Reads larger than 1 MB are refused; such a length most likely
			// comes from a corrupted size field.
			String msg = Monitor.getResourceManager().getString("ERROR_MEMREAD_TOO_LARGE");
			throw new DecodeException(MessageFormat.format(msg, (int)length));
		}
		// The offset is checked only when assertions are enabled.
		assert validOffset(location.getOffset()) : location;
		return readMemory(m_address, location.getOffset(), (int)length);
	}

	/**
	 * @param offset the offset to check
	 * @return whether the specified offset is valid.
	 */
	public boolean validOffset(long offset) {
		assert m_isAttached;
		return validOffset(m_address, offset);
	}
	
	/**
	 * @return whether the address has a valid offset
	 */
	public boolean validAddress(Address address) {
		return validOffset(m_address, address.getOffset());
	}
	
	/**
	 * Find the type of the object allocated at the specified offset.  This call can 
	 * generate a DecodeException if the data cannot be read,
	 * @param offset an offset to check
	 * @return returns the Type that is allocated at the given offset.
	 * @throws DecodeException if decoding has completed unsuccessfully.
	 */
	public Type getAllocatedType(long offset) throws DecodeException {
		return getAllocatedType(m_address, offset);
	}
	
	public TkSlot getSlot(Address address, String slotId) throws DecodeException {
		TkSlot [] slots = decodeObject(address);
		return getSlot(address.getType(), slots, slotId);
	}
	
	/**
	 * A linear search by name returns the first match; a missing name is a DecodeException, never
	 * null.
	 */
	public TkSlot getSlot(Type type, TkSlot[] slots, String slotId) throws DecodeException {
		for (TkSlot slot : slots)
			if (slot.getName().equals(slotId))
				return slot;
		String msg = Monitor.getResourceManager().getString("ERROR_BAD_SLOT");
		throw new DecodeException(MessageFormat.format(msg, slotId, type));
	}
	
	/**
	 * Look up the registered type descriptor for the given Type.
	 *
	 * @param type the Type to look up.
	 * @return the registered TypeDescriptor for the Type.
	 * @throws DecodeException if the type is null or hasn't been registered.
	 */
	public TypeDescriptor getTypeDescriptor(Type type) throws DecodeException {
		TypeDescriptor td = m_typeDescriptors.get(type);
		if (td == null) {
			// A null type gets its own message so callers can tell it from an unregistered one.
			if (type.isNull()) {
				String msg = Monitor.getResourceManager().getString("ERROR_NULL_TYPE");
				throw new DecodeException(msg, true);
			}
			String msg = Monitor.getResourceManager().getString("ERROR_BAD_TYPE");
			throw new DecodeException(MessageFormat.format(msg, type));
		}
		return td;
	}
	
	/**
	 * Set the mode to indicate to what level of detail to decode slots
	 * @param mode the mode to use for decoding
	 * @see MemoryManager.DecodingMode
	 */
	public void setDecoding(DecodingMode mode) {
		m_decodingMode = mode;
	}
	
	/**
	 * Choose a slot class for the passed Address according to the current settings
	 * of the decoding mode
	 * @see setDecoding()
	 * @param address - the Address to find a slot class for display
	 * @return a class which will be used to display the Address
	 */
	public Class<?> chooseSlotClass(Address address) {
		// In MODEL mode, strings and species-rendered types come first. An unregistered type falls
		// through to SystemSlot.
		if (m_decodingMode == DecodingMode.MODEL) {
			if (address.getType().equals(OS_TYPEID_STRING))
				return UnboundedStringSlot.class;
			try {
				TypeDescriptor td = getTypeDescriptor(address.getType());
				Class<?> slotClass = td.getSlotRenderBySpecies();
				if (slotClass != null)
					return slotClass;
			} catch (DecodeException dbre) {
				// Fall through and render by purpose
			}
		}
		// SYSTEM mode always uses SystemSlot; only PRIMITIVE uses DefaultSlot.
		if (m_decodingMode != DecodingMode.PRIMITIVE)
			return SystemSlot.class;
		return DefaultSlot.class;
	}

	/**
	 * An overloaded version of the above which takes a slot: in MODEL mode a sequence
	 * slot is displayed with a SequenceSlot.
	 * @see chooseSlotClass(Address address)
	 * @param slot - the TkSlot to find a slot class for display
	 * @return a class which will be used to display the slot
	 */
	public Class<?> chooseSlotClass(TkSlot slot) {
		// Sequence slots get SequenceSlot only in MODEL mode; otherwise the choice is made from
		// the slot's address.
		if (!(m_decodingMode == DecodingMode.MODEL) || !(slot instanceof TkSequence))
			return chooseSlotClass(slot.getSlotAddress());
		return SequenceSlot.class;
	}
	
	/**
	 * Register a type descriptor; used in bootstrapping the primordial data types
	 */
	private void addTypeDescriptor(TypeDescriptor td) {
		// Keyed by type, so a later descriptor for the same type replaces the bootstrap one.
		m_typeDescriptors.put(td.getType(), td);
	}

	private native void initializeConstants();
	private native long attach(String name) throws DecodeException;
	private native void detach(long pointer);
	private native TkSlot [] decodeObject(long pointer, long offset, long typeDomain, long typeType, long slotDesc, long numberSlots, boolean isSerialized, boolean useSlotInfo, long slotInfo) throws DecodeException;
	private native byte[] readMemory(long pointer, long offset, int length) throws DecodeException;
	private native boolean validOffset(long pointer, long offset);
	private native Type getAllocatedType(long pointer, long offset) throws DecodeException;
	private native Address [] decodeList(long pointer, long offset) throws DecodeException;
	private native Address[] decodeHash(long pointer, long offset, long start, long count) throws DecodeException;
	private native Address[][] decodeHashBuckets(long pointer, long offset) throws DecodeException;
	private native Address getObjectAddress(long pointer, long offset, long domainId, long typeId, long timeStamp, long oid) throws DecodeException;
	private native void getAllocationList(long pointer, AddressCallback obcb) throws DecodeException;
	native long getObjectDataFromOffset(long offset, long numKeys, long lmt);
	native long getSetsFromOffset(long offset, long numKeys, long lmt);
	private native void getSystemTypes(long pointer, TypeDescriptorCallback tdcb) throws DecodeException;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        m_props.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        m_props.removePropertyChangeListener(listener);
    }
    
    /**
     * Called once per bootstrap type found by getSystemTypes().
     */
    public interface TypeDescriptorCallback {
    	public void addTD(
    			long systemDomain, long typeId, long specificDesc, long containedDomainId, long containedTypeId,
    			long slotDomainId, long slotTypeId,
    			long slotDesc, long fixedObjectSize, long numberSlots, String name);
    }

	public interface AddressCallback {
		public void addOffset(long domain, long type, long offset);
	}
	
}
