package stub;

import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the server engine's shared-memory format: the layout that the engine stand-in
 * (Engine) reads and the server stand-in (ImageWriter) writes. Byte order is the platform's.
 */
final class ImageLayout {
	static final long MAGIC = 0x314255534d454d53L;
	static final long SYS_DOMAIN = 1;
	static final long USER_DOMAIN = 2;

	// DSE_TYPEID_MEMMGR_INFO object, at offset 0
	static final int INFO_MAGIC = 0, INFO_SIZE = 8, INFO_ALLOC_COUNT = 16, INFO_ALLOC_TABLE = 24,
			INFO_SYSTYPE_COUNT = 32, INFO_SYSTYPES = 40, INFO_UDATALIST = 48, INFO_OBJECT_SIZE = 72;
	// allocation table entry: u32 type id, u32 domain id, u64 offset
	static final int ALLOC_ENTRY_SIZE = 16;
	// DSE_TYPEID_TD object; its slot descriptions follow it
	static final int TD_TYPE = 0, TD_NAMES = 8, TD_DESCRIPTION = 16, TD_ARCH = 24, TD_SPECIES = 28,
			TD_CONTAINED = 32, TD_BEHAVIOR = 40, TD_LOCKMEM = 44, TD_OBJECT_SIZE = 48, TD_NUMBER_SLOTS = 56,
			TD_NUM_KEYS = 64, TD_TAGS = 72, TD_INTERFACES = 80, TD_OBJHASH = 88, TD_SLOTDESCS = 96,
			TD_SIZE = 128;
	// OS_TYPEID_ARRAY header: element i lies at smOffset + (i+1) * typeSize
	static final int ARRAY_NUM = 0, ARRAY_TYPESIZE = 8, ARRAY_TYPESPEC = 16, ARRAY_SMOFFSET = 24, ARRAY_SIZE = 32;
	// OS_TYPEID_SLOT_DESC entry
	static final int SD_NAME = 0, SD_TYPECODE = 8, SD_LIFETIME = 12, SD_TYPE = 16, SD_LENGTH = 24, SD_OFFSET = 32,
			SD_BOUND = 40, SD_SIZE = 48;
	// DSE_TYPEID_LIST: items points at count u64 offsets
	static final int LIST_TYPESPEC = 0, LIST_COUNT = 8, LIST_ITEMS = 16, LIST_SIZE = 24;
	// DSE_TYPEID_HASH: buckets points at numBuckets u64 chain heads of DSE_TYPEID_HASHBUCKET nodes
	static final int HASH_NUM = 0, HASH_OBJTYPE = 8, HASH_NUMBUCKETS = 16, HASH_BUCKETS = 24, HASH_SIZE = 32;
	static final int BUCKET_NEXT = 0, BUCKET_ITEM = 8, BUCKET_SIZE = 16;
	// OS_TYPEID_PROXY_OBJECT; the role set field and the object data follow it
	static final int PROXY_OBJR = 0, PROXY_PARTITION = 24, PROXY_SIZE = 32;
	static final int OBJHASH_TABLES = 3;

	// system types of this format that MemoryManager names no constant for
	static final Type UDATA = new Type(SYS_DOMAIN, 1001);
	static final Type TAGVALUE = new Type(SYS_DOMAIN, 1002);
	static final Type INTERFACE = new Type(SYS_DOMAIN, 1003);
	static final Type TENV = new Type(SYS_DOMAIN, 1004);
	static final Type TENVID = new Type(SYS_DOMAIN, 1005);
	static final Type PAGEENTRY = new Type(SYS_DOMAIN, 1006);
	static final Type LOCKENTRY = new Type(SYS_DOMAIN, 1007);
	static final Type LOCK = new Type(SYS_DOMAIN, 1008);
	static final Type ALLOCENTRY = new Type(SYS_DOMAIN, 1009);

	private static final Map<String, Long> SPECIAL = new HashMap<String, Long>();
	static {
		for (String zero : new String[] { "SpeciesBogus", "DSE_IA_INVALID", "TEnvBogus", "CardinalityBogus" })
			SPECIAL.put(zero, 0L);
		SPECIAL.put("SerialLengthSize", 8L);
		SPECIAL.put("SerialTypeSize", 8L);
		SPECIAL.put("DSE_DOMID_SYS", SYS_DOMAIN);
	}

	private ImageLayout() {
	}

	/**
	 * Fills every public static field of MemoryManager: the Type constants with distinct system
	 * types, the long constants with distinct values but for the fixed ones above. Fields are taken
	 * in name order, so every run gives the same values.
	 */
	static void fill() {
		Field[] fields = MemoryManager.class.getFields();
		Arrays.sort(fields, Comparator.comparing(Field::getName));
		long typeId = 0;
		long value = 100;
		try {
			for (Field f : fields) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				if (f.getType() == Type.class)
					f.set(null, new Type(SYS_DOMAIN, ++typeId));
				else if (f.getType() == long.class)
					f.setLong(null, SPECIAL.containsKey(f.getName()) ? SPECIAL.get(f.getName()) : value++);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static long setsFromProxy(long proxyOffset, long numKeys) {
		return proxyOffset + PROXY_SIZE + 8 * numKeys;
	}

	static long dataFromProxy(long proxyOffset, long numKeys, long lockMemoryType) {
		return setsFromProxy(proxyOffset, numKeys) + 8 + (lockMemoryType == MemoryManager.TxnLockMemoryEmbedded ? 8 : 0);
	}
}
