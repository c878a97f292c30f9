package stub;

import static com.torrofen.monitor.MemoryManager.*;
import static stub.ImageLayout.*;

import com.torrofen.monitor.Type;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the server that writes the shared memory: lays out an image file in the format of
 * ImageLayout, with system and sample types, objects, allocations and transactions, every count
 * from the arguments.
 *
 * Usage: ImageWriter file [employees [departments [events [module]]]]
 */
public final class ImageWriter {
	/** One slot description: name, type code, type, length, offset in the object. */
	private static final class S {
		final String name;
		final long code;
		final Type type;
		final long length;
		final long offset;

		S(String name, long code, Type type, long length, long offset) {
			this.name = name;
			this.code = code;
			this.type = type;
			this.length = length;
			this.offset = offset;
		}
	}

	static final long TIMESTAMP = 7;
	static final Type POINT = new Type(USER_DOMAIN, 1), COLOR = new Type(USER_DOMAIN, 2),
			SCORES = new Type(USER_DOMAIN, 3), MATRIX = new Type(USER_DOMAIN, 4), CODE = new Type(USER_DOMAIN, 5),
			ROLE = new Type(USER_DOMAIN, 6), EMPLOYEE = new Type(USER_DOMAIN, 10),
			DEPARTMENT = new Type(USER_DOMAIN, 11), SENSOR = new Type(USER_DOMAIN, 12),
			ARCHIVE = new Type(USER_DOMAIN, 13), EVENT = new Type(USER_DOMAIN, 14);
	static final int EMPLOYEE_SIZE = 168;
	static final long ARCH_OTHER = 7;

	private ByteBuffer m_buf = ByteBuffer.allocate(1 << 16).order(ByteOrder.nativeOrder());
	private int m_top;
	private final List<long[]> m_allocs = new ArrayList<long[]>();
	private final List<Long> m_systemTypes = new ArrayList<Long>();
	private final List<Long> m_userTypes = new ArrayList<Long>();

	private ImageWriter() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args.length > 5) {
			System.out.println("Usage: ImageWriter <file> [<employees> [<departments> [<events> [<module>]]]]");
			System.exit(1);
		}
		int employees = args.length > 1 ? Integer.parseInt(args[1]) : 1500;
		int departments = args.length > 2 ? Integer.parseInt(args[2]) : 4;
		int events = args.length > 3 ? Integer.parseInt(args[3]) : 10;
		String module = args.length > 4 ? args[4] : "hr";
		write(new File(args[0]), employees, departments, events, module);
		System.out.println("Wrote " + args[0]);
	}

	/**
	 * Writes the sample image: employees (Java), departments (another arch), sensors (IDLos), no
	 * archives, events in an extentless entity over several tables; the employees carry every kind
	 * of slot, and two of three transactions are active. departments must be at least one.
	 */
	public static void write(File file, int employees, int departments, int events, String module) throws IOException {
		ImageLayout.fill();
		ImageWriter w = new ImageWriter();
		w.image(employees, departments, events, module + "::");
		Files.write(file.toPath(), Arrays.copyOf(w.m_buf.array(), w.m_top));
	}

	// ---- raw memory

	private long alloc(Type type, long size) {
		int at = (m_top + 7) & ~7;
		while (at + size > m_buf.capacity()) {
			ByteBuffer bigger = ByteBuffer.allocate(m_buf.capacity() * 2).order(ByteOrder.nativeOrder());
			bigger.put(m_buf.array());
			m_buf = bigger;
		}
		m_top = (int) (at + size);
		if (type != null)
			m_allocs.add(new long[] { type.getTypeId(), type.getDomainId(), at });
		return at;
	}

	private void u8(long at, long v) { m_buf.put((int) at, (byte) v); }
	private void u16(long at, long v) { m_buf.putShort((int) at, (short) v); }
	private void u32(long at, long v) { m_buf.putInt((int) at, (int) v); }
	private void u64(long at, long v) { m_buf.putLong((int) at, v); }

	private void type(long at, Type t) {
		u32(at, t == null ? 0 : t.getTypeId());
		u32(at + 4, t == null ? 0 : t.getDomainId());
	}

	private void objref(long at, Type t, long oid) {
		type(at, t);
		u64(at + 8, TIMESTAMP);
		u64(at + 16, oid);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** u64 length, then the bytes; returns the offset past them. */
	private long serialString(long at, String s) {
		byte[] b = bytes(s);
		u64(at, b.length);
		for (int i = 0; i < b.length; i++)
			u8(at + 8 + i, b[i]);
		return at + 8 + b.length;
	}

	/** A block that starts with an ignored u64 and then holds size bytes. */
	private long block(long size) {
		return alloc(DSE_TYPEID_BYTES, 8 + size);
	}

	private long string(String s) {
		long at = block(8 + bytes(s).length);
		serialString(at + 8, s);
		return at;
	}

	/** A sequence of serialized strings: u64 ignored, u64 count, the strings. */
	private long strings(String... values) {
		long size = 8;
		for (String s : values)
			size += 8 + bytes(s).length;
		long at = block(size);
		u64(at + 8, values.length);
		long p = at + 16;
		for (String s : values)
			p = serialString(p, s);
		return at;
	}

	/** A sequence of TAGVALUE elements: the tag string, then the value as a 4-byte int. */
	private long tags(Object... pairs) {
		long size = 8;
		for (int i = 0; i < pairs.length; i += 2)
			size += 8 + bytes((String) pairs[i]).length + 4;
		long at = block(size);
		u64(at + 8, pairs.length / 2);
		long p = at + 16;
		for (int i = 0; i < pairs.length; i += 2) {
			p = serialString(p, (String) pairs[i]);
			u32(p, (Integer) pairs[i + 1]);
			p += 4;
		}
		return at;
	}

	// ---- descriptors

	private static S s(String name, long code, Type type, long length, long offset) {
		return new S(name, code, type, length, offset);
	}

	private long td(Type t, String name, long arch, long species, Type contained, long size, S[] slots,
			long tags, long interfaces, long objHash) {
		long at = alloc(DSE_TYPEID_TD, TD_SIZE + slots.length * SD_SIZE);
		type(at + TD_TYPE, t);
		u64(at + TD_NAMES, strings(name));
		u64(at + TD_DESCRIPTION, string("The " + name + " type"));
		u32(at + TD_ARCH, arch);
		u32(at + TD_SPECIES, species);
		type(at + TD_CONTAINED, contained);
		u32(at + TD_BEHAVIOR, BehaviorPassive);
		u32(at + TD_LOCKMEM, TxnLockMemoryDynamic);
		u64(at + TD_OBJECT_SIZE, size);
		u64(at + TD_NUMBER_SLOTS, slots.length);
		u64(at + TD_TAGS, tags);
		u64(at + TD_INTERFACES, interfaces);
		u64(at + TD_OBJHASH, objHash);
		long array = at + TD_SLOTDESCS;
		u64(array + ARRAY_NUM, slots.length);
		u64(array + ARRAY_TYPESIZE, SD_SIZE);
		type(array + ARRAY_TYPESPEC, OS_TYPEID_SLOT_DESC);
		u64(array + ARRAY_SMOFFSET, at + TD_SIZE - SD_SIZE);
		for (int i = 0; i < slots.length; i++) {
			long e = at + TD_SIZE + i * SD_SIZE;
			u64(e + SD_NAME, string(slots[i].name));
			u32(e + SD_TYPECODE, slots[i].code);
			u32(e + SD_LIFETIME, LifeTimePersistent);
			type(e + SD_TYPE, slots[i].type);
			u64(e + SD_LENGTH, slots[i].length);
			u64(e + SD_OFFSET, slots[i].offset);
			u32(e + SD_BOUND, Unbound);
		}
		return at;
	}

	private void system(Type t, String name, long size, S... slots) {
		m_systemTypes.add(td(t, name, DSE_IA_INVALID, SpeciesBogus, null, size, slots, 0, 0, 0));
	}

	private void systemTypes() {
		system(DSE_TYPEID_TD, "TypeDescriptor", TD_SIZE,
				s("type", tkType, DSE_TYPEID_TYPESPEC, 8, TD_TYPE),
				s("names", tkSequence, OS_TYPEID_STRING, 8, TD_NAMES),
				s("description", tkString, OS_TYPEID_STRING, 8, TD_DESCRIPTION),
				s("implArchType", tkULong, DSE_TYPEID_UINT32, 4, TD_ARCH),
				s("species", tkEnum, DSE_TYPEID_ENUM, 4, TD_SPECIES),
				s("containedType", tkType, DSE_TYPEID_TYPESPEC, 8, TD_CONTAINED),
				s("behavior", tkEnum, DSE_TYPEID_ENUM, 4, TD_BEHAVIOR),
				s("txnLockMemoryType", tkEnum, DSE_TYPEID_ENUM, 4, TD_LOCKMEM),
				s("objectSize", tkSize, DSE_TYPEID_SIZE, 8, TD_OBJECT_SIZE),
				s("numberSlots", tkSize, DSE_TYPEID_SIZE, 8, TD_NUMBER_SLOTS),
				s("numKeyTypes", tkSize, DSE_TYPEID_SIZE, 8, TD_NUM_KEYS),
				s("tagValues", tkSequence, TAGVALUE, 8, TD_TAGS),
				s("interfaces", tkSequence, INTERFACE, 8, TD_INTERFACES),
				s("objHash", tkOffset, OS_TYPEID_OBJECT_HASH, 8, TD_OBJHASH),
				s("slotDescs", tkStruct, OS_TYPEID_ARRAY, ARRAY_SIZE, TD_SLOTDESCS));
		system(OS_TYPEID_SLOT_DESC, "SlotDescriptor", SD_SIZE,
				s("name", tkString, OS_TYPEID_STRING, 8, SD_NAME),
				s("typeCode", tkEnum, DSE_TYPEID_ENUM, 4, SD_TYPECODE),
				s("lifeTime", tkEnum, DSE_TYPEID_ENUM, 4, SD_LIFETIME),
				s("type", tkType, DSE_TYPEID_TYPESPEC, 8, SD_TYPE),
				s("length", tkSize, DSE_TYPEID_SIZE, 8, SD_LENGTH),
				s("offset", tkSize, DSE_TYPEID_SIZE, 8, SD_OFFSET),
				s("boundValue", tkEnum, DSE_TYPEID_ENUM, 4, SD_BOUND));
		system(OS_TYPEID_ARRAY, "Array", ARRAY_SIZE,
				s("numElems", tkSize, DSE_TYPEID_SIZE, 8, ARRAY_NUM),
				s("typeSize", tkSize, DSE_TYPEID_SIZE, 8, ARRAY_TYPESIZE),
				s("typeSpec", tkType, DSE_TYPEID_TYPESPEC, 8, ARRAY_TYPESPEC),
				s("smOffset", tkOffset, OS_TYPEID_SLOT_DESC, 8, ARRAY_SMOFFSET));
		system(DSE_TYPEID_TYPESPEC, "TypeSpec", 8,
				s("typeId", tkULong, DSE_TYPEID_UINT32, 4, 0), s("domainId", tkULong, DSE_TYPEID_UINT32, 4, 4));
		system(DSE_TYPEID_OBJREF, "ObjectReference", 24, s("type", tkType, DSE_TYPEID_TYPESPEC, 8, 0),
				s("timestamp", tkULongLong, DSE_TYPEID_UINT64, 8, 8), s("oid", tkULongLong, DSE_TYPEID_UINT64, 8, 16));
		system(DSE_TYPEID_OFFSET, "Offset", 8, s("offset", tkSize, DSE_TYPEID_SIZE, 8, 0));
		Object[][] primitives = { { DSE_TYPEID_INT16, "Short", tkShort, 2 }, { DSE_TYPEID_INT32, "Long", tkLong, 4 },
				{ DSE_TYPEID_INT64, "LongLong", tkLongLong, 8 }, { DSE_TYPEID_UINT16, "UShort", tkUShort, 2 },
				{ DSE_TYPEID_UINT32, "ULong", tkULong, 4 }, { DSE_TYPEID_UINT64, "ULongLong", tkULongLong, 8 },
				{ DSE_TYPEID_FLOAT, "Float", tkFloat, 4 }, { DSE_TYPEID_DOUBLE, "Double", tkDouble, 8 },
				{ DSE_TYPEID_BOOLEAN, "Boolean", tkBoolean, 1 }, { DSE_TYPEID_CHAR, "Char", tkChar, 1 },
				{ DSE_TYPEID_OCTET, "Octet", tkOctet, 1 }, { DSE_TYPEID_BYTE, "Byte", tkByte, 1 },
				{ DSE_TYPEID_WCHAR, "WChar", tkWChar, 2 }, { DSE_TYPEID_SIZE, "Size", tkSize, 8 },
				{ DSE_TYPEID_TIMESTAMP, "Timestamp", tkULongLong, 8 }, { DSE_TYPEID_ENUM, "Enum", tkEnum, 4 } };
		for (Object[] p : primitives)
			system((Type) p[0], (String) p[1], (Integer) p[3], s("value", (Long) p[2], (Type) p[0], (Integer) p[3], 0));
		system(DSE_TYPEID_DATETIME, "DateTime", 8, s("utcMilliseconds", tkLongLong, DSE_TYPEID_INT64, 8, 0));
		system(DSE_TYPEID_TIMESPEC, "TimeSpec", 16, s("seconds", tkLongLong, DSE_TYPEID_INT64, 8, 0),
				s("nanoSeconds", tkLongLong, DSE_TYPEID_INT64, 8, 8));
		system(OS_TYPEID_STRING, "String", 8, s("offset", tkSize, DSE_TYPEID_SIZE, 8, 0));
		system(DSE_TYPEID_BYTES, "Bytes", 16, s("data", tkNative, DSE_TYPEID_BYTES, 16, 0));
		system(OS_TYPEID_ANY, "Any", 8, s("any", tkAny, OS_TYPEID_ANY, 8, 0));
		system(DSE_TYPEID_HASH, "Hash", HASH_SIZE, s("numItems", tkSize, DSE_TYPEID_SIZE, 8, HASH_NUM),
				s("objectType", tkType, DSE_TYPEID_TYPESPEC, 8, HASH_OBJTYPE),
				s("numBuckets", tkSize, DSE_TYPEID_SIZE, 8, HASH_NUMBUCKETS),
				s("buckets", tkOffset, DSE_TYPEID_HASHBUCKET, 8, HASH_BUCKETS));
		system(DSE_TYPEID_HASHBUCKET, "HashBucket", BUCKET_SIZE,
				s("next", tkOffset, DSE_TYPEID_HASHBUCKET, 8, BUCKET_NEXT),
				s("item", tkOffset, DSE_TYPEID_BYTES, 8, BUCKET_ITEM));
		system(DSE_TYPEID_LIST, "List", LIST_SIZE, s("typeSpec", tkType, DSE_TYPEID_TYPESPEC, 8, LIST_TYPESPEC),
				s("count", tkSize, DSE_TYPEID_SIZE, 8, LIST_COUNT),
				s("items", tkOffset, DSE_TYPEID_BYTES, 8, LIST_ITEMS));
		system(DSE_TYPEID_MEMMGR_INFO, "MemoryManagerInfo", INFO_OBJECT_SIZE,
				s("magic", tkULongLong, DSE_TYPEID_UINT64, 8, INFO_MAGIC),
				s("size", tkSize, DSE_TYPEID_SIZE, 8, INFO_SIZE),
				s("allocCount", tkSize, DSE_TYPEID_SIZE, 8, INFO_ALLOC_COUNT),
				s("allocTable", tkOffset, ALLOCENTRY, 8, INFO_ALLOC_TABLE),
				s("numSystemTypes", tkSize, DSE_TYPEID_SIZE, 8, INFO_SYSTYPE_COUNT),
				s("systemTypes", tkOffset, DSE_TYPEID_BYTES, 8, INFO_SYSTYPES),
				s("uDataList", tkStruct, DSE_TYPEID_LIST, LIST_SIZE, INFO_UDATALIST));
		system(OS_TYPEID_STATE_MANAGER, "StateManager", 2 * HASH_SIZE,
				s("envHashtbl", tkStruct, DSE_TYPEID_HASH, HASH_SIZE, 0),
				s("tdTypeHash", tkStruct, DSE_TYPEID_HASH, HASH_SIZE, HASH_SIZE));
		system(OS_TYPEID_PROXY_OBJECT, "Proxy", PROXY_SIZE, s("objr", tkObjectReference, DSE_TYPEID_OBJREF, 24, PROXY_OBJR),
				s("partitionOffset", tkOffset, DE_TYPEID_PARTITION, 8, PROXY_PARTITION));
		system(OS_TYPEID_OBJECT_HASH, "ObjectHash", OBJHASH_TABLES * HASH_SIZE,
				s("objHashArray", tkArray, DSE_TYPEID_HASH, OBJHASH_TABLES * HASH_SIZE, 0));
		system(DE_TYPEID_PARTITION, "Partition", 16, s("id", tkULong, DSE_TYPEID_UINT32, 4, 0),
				s("flags", tkULong, DSE_TYPEID_UINT32, 4, 4), s("name", tkString, OS_TYPEID_STRING, 8, 8));
		system(UDATA, "UserData", 16, s("dataType", tkType, DSE_TYPEID_TYPESPEC, 8, 0),
				s("dataOffset", tkOffset, OS_TYPEID_STATE_MANAGER, 8, 8));
		system(TAGVALUE, "TagValue", 12, s("tag", tkString, OS_TYPEID_STRING, 8, 0),
				s("value", tkLong, DSE_TYPEID_INT32, 4, 8));
		system(INTERFACE, "Interface", 8, s("name", tkString, OS_TYPEID_STRING, 8, 0));
		system(TENV, "TransactionEnvironment", 80, s("state", tkEnum, DSE_TYPEID_ENUM, 4, 0),
				s("tenvId", tkStruct, TENVID, 16, 8), s("engineInstance", tkULong, DSE_TYPEID_UINT32, 4, 24),
				s("proxyHash", tkStruct, DSE_TYPEID_HASH, HASH_SIZE, 32),
				s("numLocksInTran", tkSize, DSE_TYPEID_SIZE, 8, 64), s("locksArray", tkOffset, LOCKENTRY, 8, 72));
		system(TENVID, "TransactionId", 16, s("envOffset", tkOffset, TENV, 8, 0),
				s("envId", tkULong, DSE_TYPEID_UINT32, 4, 8), s("tranId", tkULong, DSE_TYPEID_UINT32, 4, 12));
		system(PAGEENTRY, "PageEntry", 32, s("proxyOffset", tkOffset, OS_TYPEID_PROXY_OBJECT, 8, 0),
				s("pageType", tkEnum, DSE_TYPEID_ENUM, 4, 8), s("pageData", tkNative, DSE_TYPEID_BYTES, 16, 16));
		system(LOCKENTRY, "LockEntry", 16, s("lockOffset", tkOffset, LOCK, 8, 0),
				s("mode", tkULong, DSE_TYPEID_UINT32, 4, 8));
		system(LOCK, "Lock", 16, s("proxyOffset", tkOffset, OS_TYPEID_PROXY_OBJECT, 8, 0),
				s("owner", tkULong, DSE_TYPEID_UINT32, 4, 8));
		system(ALLOCENTRY, "Allocation", ALLOC_ENTRY_SIZE, s("type", tkType, DSE_TYPEID_TYPESPEC, 8, 0),
				s("offset", tkSize, DSE_TYPEID_SIZE, 8, 8));
	}

	// ---- hashes

	private void hash(long at, Type objectType, int buckets) {
		type(at + HASH_OBJTYPE, objectType);
		u64(at + HASH_NUMBUCKETS, buckets);
		u64(at + HASH_BUCKETS, alloc(DSE_TYPEID_BYTES, 8L * buckets));
	}

	private void hashAdd(long at, long item, long key) {
		long head = m_buf.getLong((int) (at + HASH_BUCKETS)) + 8 * (key % m_buf.getLong((int) (at + HASH_NUMBUCKETS)));
		long node = alloc(DSE_TYPEID_HASHBUCKET, BUCKET_SIZE);
		u64(node + BUCKET_NEXT, m_buf.getLong((int) head));
		u64(node + BUCKET_ITEM, item);
		u64(head, node);
		u64(at + HASH_NUM, m_buf.getLong((int) (at + HASH_NUM)) + 1);
	}

	/** An OS_TYPEID_OBJECT_HASH object: its tables of proxies. */
	private long objectHash() {
		long at = alloc(OS_TYPEID_OBJECT_HASH, OBJHASH_TABLES * HASH_SIZE);
		for (int i = 0; i < OBJHASH_TABLES; i++)
			hash(at + i * HASH_SIZE, OS_TYPEID_PROXY_OBJECT, 16);
		return at;
	}

	/** A proxy with its role set field, then the object's data; returns the proxy. */
	private long object(Type type, long oid, long size, long partition, long roles) {
		long proxy = alloc(OS_TYPEID_PROXY_OBJECT, PROXY_SIZE + 8);
		objref(proxy + PROXY_OBJR, type, oid);
		u64(proxy + PROXY_PARTITION, partition);
		u64(setsFromProxy(proxy, 0), roles);
		long data = alloc(type, size);
		if (data != dataFromProxy(proxy, 0, TxnLockMemoryDynamic))
			throw new IllegalStateException("object data must follow its proxy");
		return proxy;
	}

	// ---- the image

	private void image(int employees, int departments, int events, String module) {
		long info = alloc(DSE_TYPEID_MEMMGR_INFO, INFO_OBJECT_SIZE);
		systemTypes();
		long sm = alloc(OS_TYPEID_STATE_MANAGER, 2 * HASH_SIZE);
		long envHash = sm, tdHash = sm + HASH_SIZE;
		hash(envHash, TENV, 4);
		hash(tdHash, DSE_TYPEID_TD, 8);

		// sample types
		m_userTypes.add(td(POINT, module + "Point", DSE_IA_JAVA, SpeciesStruct, null, 16,
				new S[] { s("x", tkLong, DSE_TYPEID_INT32, 4, 0), s("y", tkLong, DSE_TYPEID_INT32, 4, 4),
						s("label", tkString, OS_TYPEID_STRING, 8, 8) }, 0, 0, 0));
		m_userTypes.add(td(COLOR, module + "Color", DSE_IA_JAVA, SpeciesEnum, null, 4,
				new S[] { s("value", tkEnum, DSE_TYPEID_ENUM, 4, 0) }, tags("RED", 0, "GREEN", 1, "BLUE", 2), 0, 0));
		m_userTypes.add(td(SCORES, module + "Scores", DSE_IA_JAVA, SpeciesSequence, DSE_TYPEID_INT32, 8, new S[0], 0, 0, 0));
		m_userTypes.add(td(MATRIX, module + "Matrix", DSE_IA_JAVA, SpeciesArray, DSE_TYPEID_INT32, 8, new S[0],
				tags("rows", 2, "columns", 3), 0, 0));
		m_userTypes.add(td(CODE, module + "Code", DSE_IA_JAVA, SpeciesString, null, 24,
				new S[] { s("Bounded string length", tkSize, DSE_TYPEID_SIZE, 8, 0),
						s("Bounded string data", tkArray, DSE_TYPEID_CHAR, 16, 8) }, 0, 0, 0));
		m_userTypes.add(td(ROLE, module + "Employee::worksIn", DSE_IA_JAVA, SpeciesRole, null, 24,
				new S[] { s("ref", tkObjectReference, DEPARTMENT, 24, 0) }, 0, 0, 0));
		m_userTypes.add(td(OS_TYPEID_OBJ_SETS, "ObjectSets", DSE_IA_INVALID, SpeciesSequence, ROLE, 8, new S[0], 0, 0, 0));
		long employeeHash = objectHash(), departmentHash = objectHash(), sensorHash = objectHash(),
				archiveHash = objectHash(), eventHash = objectHash();
		m_userTypes.add(td(EMPLOYEE, module + "Employee", DSE_IA_JAVA, SpeciesEntitySingleton, null, EMPLOYEE_SIZE,
				new S[] { s("age", tkLong, DSE_TYPEID_INT32, 4, 0), s("level", tkShort, DSE_TYPEID_INT16, 2, 4),
						s("flags", tkUShort, DSE_TYPEID_UINT16, 2, 6), s("count", tkULong, DSE_TYPEID_UINT32, 4, 8),
						s("rating", tkFloat, DSE_TYPEID_FLOAT, 4, 12), s("salary", tkDouble, DSE_TYPEID_DOUBLE, 8, 16),
						s("big", tkLongLong, DSE_TYPEID_INT64, 8, 24), s("ubig", tkULongLong, DSE_TYPEID_UINT64, 8, 32),
						s("octet", tkOctet, DSE_TYPEID_OCTET, 1, 40), s("active", tkBoolean, DSE_TYPEID_BOOLEAN, 1, 41),
						s("grade", tkChar, DSE_TYPEID_CHAR, 1, 42), s("name", tkString, OS_TYPEID_STRING, 8, 48),
						s("code", tkString, CODE, 24, 56), s("color", tkEnum, COLOR, 4, 80),
						s("home", tkStruct, POINT, 8, 88), s("scores", tkSequence, SCORES, 8, 96),
						s("matrix", tkArray, MATRIX, 8, 104), s("friend", tkObjectReference, EMPLOYEE, 24, 112),
						s("hired", tkDate, DSE_TYPEID_DATETIME, 8, 136), s("timeout", tkStruct, DSE_TYPEID_TIMESPEC, 16, 144),
						s("extra", tkAny, OS_TYPEID_ANY, 8, 160) },
				0, strings(module + "Staff"), employeeHash));
		m_userTypes.add(td(DEPARTMENT, module + "Department", ARCH_OTHER, SpeciesEntitySingleton, null, 16,
				new S[] { s("title", tkString, OS_TYPEID_STRING, 8, 0), s("budget", tkDouble, DSE_TYPEID_DOUBLE, 8, 8) },
				0, strings(), departmentHash));
		m_userTypes.add(td(SENSOR, module + "Sensor", DSE_IA_SOFTWIRE, SpeciesEntitySingleton, null, 8,
				new S[] { s("reading", tkFloat, DSE_TYPEID_FLOAT, 4, 0), s("id", tkULong, DSE_TYPEID_UINT32, 4, 4) },
				0, strings(), sensorHash));
		m_userTypes.add(td(ARCHIVE, module + "Archive", DSE_IA_JAVA, SpeciesEntitySingleton, null, 8,
				new S[] { s("note", tkString, OS_TYPEID_STRING, 8, 0) }, 0, strings(), archiveHash));
		m_userTypes.add(td(EVENT, module + "Event", DSE_IA_JAVA, SpeciesExtentlessEntity, null, 16,
				new S[] { s("sequence", tkULongLong, DSE_TYPEID_UINT64, 8, 0), s("what", tkString, OS_TYPEID_STRING, 8, 8) },
				0, strings(), eventHash));
		for (long td : m_userTypes)
			hashAdd(tdHash, td, td / 8);

		long[] partitions = new long[2];
		for (int i = 0; i < partitions.length; i++) {
			partitions[i] = alloc(DE_TYPEID_PARTITION, 16);
			u32(partitions[i], i + 1);
			u64(partitions[i] + 8, string(i == 0 ? "east" : "west"));
		}

		long[] departmentProxies = new long[departments];
		for (int i = 0; i < departments; i++) {
			long p = object(DEPARTMENT, i + 1, 16, partitions[i % 2], 0);
			long d = dataFromProxy(p, 0, TxnLockMemoryDynamic);
			u64(d, string("Department " + i));
			m_buf.putDouble((int) d + 8, 50000.5 * (i + 1));
			hashAdd(departmentHash, p, i + 1);
			departmentProxies[i] = p;
		}
		long[] employeeProxies = new long[employees];
		for (int i = 0; i < employees; i++) {
			long roles = block(8 + 24);
			u64(roles + 8, 1);
			long role = roles + 16;
			m_allocs.add(new long[] { ROLE.getTypeId(), ROLE.getDomainId(), role });
			objref(role, DEPARTMENT, i % departments + 1);
			long p = object(EMPLOYEE, i + 1, EMPLOYEE_SIZE, partitions[i % 2], roles);
			employee(dataFromProxy(p, 0, TxnLockMemoryDynamic), i, employees);
			hashAdd(employeeHash, p, i + 1);
			employeeProxies[i] = p;
		}
		for (int i = 0; i < 3; i++) {
			long p = object(SENSOR, i + 1, 8, 0, 0);
			m_buf.putFloat((int) dataFromProxy(p, 0, TxnLockMemoryDynamic), 20.5f + i);
			u32(dataFromProxy(p, 0, TxnLockMemoryDynamic) + 4, 100 + i);
			hashAdd(sensorHash, p, i + 1);
		}
		for (int i = 0; i < events; i++) {
			long oid = i + 1;
			long p = object(EVENT, oid, 16, 0, 0);
			long d = dataFromProxy(p, 0, TxnLockMemoryDynamic);
			u64(d, i);
			u64(d + 8, string("event " + i));
			hashAdd(eventHash + (oid % OBJHASH_TABLES) * HASH_SIZE, p, oid);
		}

		// transactions: a read page and two locks, a write page and a lock, an idle one
		if (employees >= 4) {
			transaction(envHash, 1, 11, 101, employeeProxies[0], ReadImage, -1,
					new long[] { employeeProxies[1], employeeProxies[2] });
			transaction(envHash, 2, 12, 102, employeeProxies[3], WriteImage, 99, new long[] { departmentProxies[0] });
		}
		long idle = alloc(TENV, 80);
		u32(idle, TEnvIdle);
		hash(idle + 32, PAGEENTRY, 1);
		hashAdd(envHash, idle, 3);

		// the user-data list that leads to the state manager
		long udata = alloc(UDATA, 16);
		type(udata, OS_TYPEID_STATE_MANAGER);
		u64(udata + 8, sm);
		long items = alloc(DSE_TYPEID_BYTES, 8);
		u64(items, udata);
		type(info + INFO_UDATALIST + LIST_TYPESPEC, UDATA);
		u64(info + INFO_UDATALIST + LIST_COUNT, 1);
		u64(info + INFO_UDATALIST + LIST_ITEMS, items);

		long systemTypes = alloc(DSE_TYPEID_BYTES, 8L * m_systemTypes.size());
		for (int i = 0; i < m_systemTypes.size(); i++)
			u64(systemTypes + 8L * i, m_systemTypes.get(i));
		long table = alloc(ALLOCENTRY, (long) (m_allocs.size() + 1) * ALLOC_ENTRY_SIZE);
		for (int i = 0; i < m_allocs.size(); i++) {
			long e = table + (long) i * ALLOC_ENTRY_SIZE;
			u32(e, m_allocs.get(i)[0]);
			u32(e + 4, m_allocs.get(i)[1]);
			u64(e + 8, m_allocs.get(i)[2]);
		}
		u64(info + INFO_MAGIC, MAGIC);
		u64(info + INFO_ALLOC_COUNT, m_allocs.size());
		u64(info + INFO_ALLOC_TABLE, table);
		u64(info + INFO_SYSTYPE_COUNT, m_systemTypes.size());
		u64(info + INFO_SYSTYPES, systemTypes);
		u64(info + INFO_SIZE, m_top);
	}

	private void employee(long d, int i, int employees) {
		u32(d, 20 + i % 40);
		u16(d + 4, -(i % 7));
		u16(d + 6, 60000 + i % 100);
		u32(d + 8, 4000000000L + i);
		m_buf.putFloat((int) d + 12, 1.5f + i);
		m_buf.putDouble((int) d + 16, 1000.25 * (i + 1));
		u64(d + 24, -1234567890123L * (i + 1));
		u64(d + 32, 9000000000000000000L + i);
		u8(d + 40, i & 0xff);
		u8(d + 41, i % 2 == 0 ? 1 : 0);
		u8(d + 42, 'A' + i % 5);
		u64(d + 48, string("Employee " + i));
		byte[] code = bytes("E" + i);
		u64(d + 56, code.length);
		for (int k = 0; k < code.length && k < 16; k++)
			u8(d + 64 + k, code[k]);
		u32(d + 80, i % 3);
		byte[] label = bytes("home " + i);
		long point = alloc(DSE_TYPEID_BYTES, 8 + 16 + label.length);
		u64(point, 16 + label.length);
		u32(point + 8, i);
		u32(point + 12, -i);
		serialString(point + 16, "home " + i);
		u64(d + 88, point);
		long scores = block(8 + 4 * 3);
		u64(scores + 8, 3);
		for (int k = 0; k < 3; k++)
			u32(scores + 16 + 4 * k, i + k * 10);
		u64(d + 96, scores);
		long matrix = block(8 + 4 * 6);
		u64(matrix + 8, 6);
		for (int k = 0; k < 6; k++)
			u32(matrix + 16 + 4 * k, k);
		u64(d + 104, matrix);
		objref(d + 112, EMPLOYEE, (i + 1) % employees + 1);
		u64(d + 136, 1700000000000L + i * 86400000L);
		u64(d + 144, 3);
		u64(d + 152, 500000000);
		long any = block(8 + 8 + 4);
		u64(any + 8, 4);
		type(any + 16, DSE_TYPEID_INT32);
		u32(any + 24, 42 + i);
		u64(d + 160, any);
	}

	private void transaction(long envHash, long engine, long envId, long tranId, long pageProxy, long pageType,
			int newAge, long[] locked) {
		long t = alloc(TENV, 80);
		u32(t, TEnvIdle + 1000);
		u64(t + 8, t);
		u32(t + 16, envId);
		u32(t + 20, tranId);
		u32(t + 24, engine);
		hash(t + 32, PAGEENTRY, 1);
		long page = alloc(PAGEENTRY, 16 + EMPLOYEE_SIZE);
		u64(page, pageProxy);
		u32(page + 8, pageType);
		long data = dataFromProxy(pageProxy, 0, TxnLockMemoryDynamic);
		for (int k = 0; k < EMPLOYEE_SIZE; k++)
			u8(page + 16 + k, m_buf.get((int) data + k));
		if (newAge >= 0)
			u32(page + 16, newAge);
		hashAdd(t + 32, page, 0);
		u64(t + 64, locked.length);
		long locks = alloc(LOCKENTRY, 16L * locked.length);
		for (int k = 0; k < locked.length; k++) {
			long lock = alloc(LOCK, 16);
			u64(lock, locked[k]);
			u32(lock + 8, engine);
			u64(locks + 16L * k, lock);
		}
		u64(t + 72, locks);
		hashAdd(envHash, t, engine);
	}
}
