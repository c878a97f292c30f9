package stub;

import static stub.ImageLayout.*;

import com.torrofen.monitor.Address;
import com.torrofen.monitor.DecodeException;
import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.Type;
import com.torrofen.monitor.types.TkSlot;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server engine's native decoding library: the Java side of the JNI shim in
 * stubs/native, one static method per native method of MemoryManager. It reads the whole image
 * file into memory and decodes it in the layout of ImageLayout.
 */
public final class Engine {
	private static final Map<Long, ByteBuffer> s_images = new HashMap<Long, ByteBuffer>();
	private static long s_nextHandle = 1;

	private Engine() {
	}

	public static void initializeConstants() {
		ImageLayout.fill();
	}

	public static synchronized long attach(String path) throws DecodeException {
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new DecodeException("Cannot read " + path + ": " + e.getMessage());
		}
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		if (data.length < INFO_OBJECT_SIZE || b.getLong(INFO_MAGIC) != MAGIC || b.getLong(INFO_SIZE) != data.length)
			throw new DecodeException(path + " is not a shared-memory image");
		s_images.put(s_nextHandle, b);
		return s_nextHandle++;
	}

	public static synchronized void detach(long handle) {
		s_images.remove(handle);
	}

	private static synchronized ByteBuffer image(long handle) throws DecodeException {
		ByteBuffer b = s_images.get(handle);
		if (b == null)
			throw new DecodeException("No shared-memory image is open");
		return b;
	}

	private static void check(ByteBuffer b, long offset, long length) throws DecodeException {
		if (offset < 0 || length < 0 || offset + length > b.capacity())
			throw new DecodeException("Cannot read " + length + " bytes at 0x" + Long.toHexString(offset)
					+ ": outside the " + b.capacity() + "-byte image");
	}

	private static long u64(ByteBuffer b, long offset) throws DecodeException {
		check(b, offset, 8);
		return b.getLong((int) offset);
	}

	private static long u32(ByteBuffer b, long offset) throws DecodeException {
		check(b, offset, 4);
		return Integer.toUnsignedLong(b.getInt((int) offset));
	}

	/** A type value: u32 type id, then u32 domain id. */
	private static Type type(ByteBuffer b, long offset) throws DecodeException {
		return new Type(u32(b, offset + 4), u32(b, offset));
	}

	private static String chars(ByteBuffer b, long offset, long length) throws DecodeException {
		check(b, offset, length);
		byte[] bytes = new byte[(int) length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = b.get((int) offset + i);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** A string block: u64 ignored, u64 length, bytes; offset 0 is the empty string. */
	private static String string(ByteBuffer b, long offset) throws DecodeException {
		return offset == 0 ? "" : chars(b, offset + 16, u64(b, offset + 8));
	}

	public static byte[] readMemory(long handle, long offset, int length) throws DecodeException {
		ByteBuffer b = image(handle);
		check(b, offset, length);
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = b.get((int) offset + i);
		return bytes;
	}

	public static boolean validOffset(long handle, long offset) {
		ByteBuffer b = s_images.get(handle);
		return b != null && offset >= 0 && offset < b.capacity();
	}

	private static final Map<Long, Constructor<?>> s_slotClasses = new HashMap<Long, Constructor<?>>();

	/** The TkSlot class of a type code: tkLong gives TkLong, with the few names that differ. */
	private static synchronized Constructor<?> slotClass(long typeCode) throws DecodeException {
		Constructor<?> c = s_slotClasses.get(typeCode);
		if (c != null)
			return c;
		try {
			for (Field f : MemoryManager.class.getFields()) {
				if (f.getName().startsWith("tk") && f.getType() == long.class && f.getLong(null) == typeCode) {
					String name = "Tk" + f.getName().substring(2);
					name = name.equals("TkException") ? "TkExcept" : name.equals("TkBinary") ? "TkSequence"
							: name.equals("TkUnion") ? "TkStruct" : name.equals("TkDate") ? "TkLongLong" : name;
					c = Class.forName("com.torrofen.monitor.types." + name).getConstructor(String.class,
							String.class, long.class, long.class, long.class, long.class, long.class, boolean.class,
							boolean.class);
					s_slotClasses.put(typeCode, c);
					return c;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new DecodeException(e);
		}
		throw new DecodeException("Unknown type code " + typeCode);
	}

	/**
	 * The slots of the object at offset, built from the slot descriptions of the OS_TYPEID_ARRAY at
	 * slotDesc. Serialized slots all get the object's offset; MemoryManager shifts them.
	 */
	public static TkSlot[] decodeObject(long handle, long offset, long domainId, long typeId, long slotDesc,
			long numberSlots, boolean isSerialized, boolean useSlotInfo, long slotInfo) throws DecodeException {
		ByteBuffer b = image(handle);
		long typeSize = u64(b, slotDesc + ARRAY_TYPESIZE);
		long first = u64(b, slotDesc + ARRAY_SMOFFSET);
		TkSlot[] slots = new TkSlot[(int) numberSlots];
		for (int i = 0; i < slots.length; i++) {
			long e = first + (i + 1) * typeSize;
			long typeCode = u32(b, e + SD_TYPECODE);
			Type t = type(b, e + SD_TYPE);
			long slotOffset = isSerialized ? offset : offset + u64(b, e + SD_OFFSET);
			try {
				slots[i] = (TkSlot) slotClass(typeCode).newInstance(string(b, u64(b, e + SD_NAME)), "", typeCode,
						t.getDomainId(), t.getTypeId(), u64(b, e + SD_LENGTH), slotOffset, isSerialized, false);
			} catch (ReflectiveOperationException ex) {
				throw new DecodeException(ex);
			}
		}
		return slots;
	}

	public static void getSystemTypes(long handle, MemoryManager.TypeDescriptorCallback cb) throws DecodeException {
		ByteBuffer b = image(handle);
		long count = u64(b, INFO_SYSTYPE_COUNT);
		long table = u64(b, INFO_SYSTYPES);
		for (int i = 0; i < count; i++) {
			long td = u64(b, table + 8L * i);
			Type described = type(b, td + TD_TYPE);
			long names = u64(b, td + TD_NAMES);
			String name = chars(b, names + 24, u64(b, names + 16));
			cb.addTD(SYS_DOMAIN, MemoryManager.DSE_TYPEID_TD.getTypeId(), td, described.getDomainId(),
					described.getTypeId(), MemoryManager.OS_TYPEID_ARRAY.getDomainId(),
					MemoryManager.OS_TYPEID_ARRAY.getTypeId(), td + TD_SLOTDESCS, u64(b, td + TD_OBJECT_SIZE),
					u64(b, td + TD_NUMBER_SLOTS), name);
		}
	}

	public static void getAllocationList(long handle, MemoryManager.AddressCallback cb) throws DecodeException {
		ByteBuffer b = image(handle);
		long table = u64(b, INFO_ALLOC_TABLE);
		for (long i = 0, n = u64(b, INFO_ALLOC_COUNT); i < n; i++) {
			long e = table + i * ALLOC_ENTRY_SIZE;
			Type t = type(b, e);
			cb.addOffset(t.getDomainId(), t.getTypeId(), u64(b, e + 8));
		}
	}

	public static Type getAllocatedType(long handle, long offset) throws DecodeException {
		ByteBuffer b = image(handle);
		long table = u64(b, INFO_ALLOC_TABLE);
		for (long i = 0, n = u64(b, INFO_ALLOC_COUNT); i < n; i++) {
			long e = table + i * ALLOC_ENTRY_SIZE;
			if (u64(b, e + 8) == offset)
				return type(b, e);
		}
		throw new DecodeException("No block is allocated at 0x" + Long.toHexString(offset));
	}

	public static Address[] decodeList(long handle, long offset) throws DecodeException {
		ByteBuffer b = image(handle);
		Type t = type(b, offset + LIST_TYPESPEC);
		long items = u64(b, offset + LIST_ITEMS);
		Address[] result = new Address[(int) u64(b, offset + LIST_COUNT)];
		for (int i = 0; i < result.length; i++)
			result[i] = new Address(t, u64(b, items + 8L * i), Address.Encoding.SLOT);
		return result;
	}

	/** The entries of the hash at offset, one list per bucket, in bucket order. */
	private static List<List<Long>> buckets(ByteBuffer b, long offset) throws DecodeException {
		long heads = u64(b, offset + HASH_BUCKETS);
		List<List<Long>> result = new ArrayList<List<Long>>();
		for (long i = 0, n = u64(b, offset + HASH_NUMBUCKETS); i < n; i++) {
			List<Long> bucket = new ArrayList<Long>();
			for (long node = u64(b, heads + 8 * i); node != 0; node = u64(b, node + BUCKET_NEXT))
				bucket.add(u64(b, node + BUCKET_ITEM));
			result.add(bucket);
		}
		return result;
	}

	public static Address[] decodeHash(long handle, long offset, long start, long count) throws DecodeException {
		ByteBuffer b = image(handle);
		Type t = type(b, offset + HASH_OBJTYPE);
		Address[] result = new Address[(int) count];
		long index = 0;
		for (List<Long> bucket : buckets(b, offset))
			for (long item : bucket) {
				if (index >= start && index < start + count)
					result[(int) (index - start)] = new Address(t, item, Address.Encoding.SLOT);
				index++;
			}
		return result;
	}

	public static Address[][] decodeHashBuckets(long handle, long offset) throws DecodeException {
		ByteBuffer b = image(handle);
		Type t = type(b, offset + HASH_OBJTYPE);
		List<List<Long>> buckets = buckets(b, offset);
		Address[][] result = new Address[buckets.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Address[buckets.get(i).size()];
			for (int j = 0; j < result[i].length; j++)
				result[i][j] = new Address(t, buckets.get(i).get(j), Address.Encoding.SLOT);
		}
		return result;
	}

	/**
	 * The proxy in the hash whose object reference matches; otherwise a DecodeException whose
	 * message is a key of the Monitor resource bundle.
	 */
	public static Address getObjectAddress(long handle, long hashOffset, long domainId, long typeId, long timestamp,
			long oid) throws DecodeException {
		ByteBuffer b = image(handle);
		for (List<Long> bucket : buckets(b, hashOffset))
			for (long proxy : bucket) {
				Type t = type(b, proxy + PROXY_OBJR);
				if (t.getDomainId() == domainId && t.getTypeId() == typeId && u64(b, proxy + PROXY_OBJR + 8) == timestamp
						&& u64(b, proxy + PROXY_OBJR + 16) == oid)
					return new Address(MemoryManager.OS_TYPEID_PROXY_OBJECT, proxy, Address.Encoding.SLOT);
			}
		throw new DecodeException("ERROR_OBJECT_NOT_FOUND");
	}

	public static long getObjectDataFromOffset(long proxyOffset, long numKeys, long lockMemoryType) {
		return dataFromProxy(proxyOffset, numKeys, lockMemoryType);
	}

	public static long getSetsFromOffset(long proxyOffset, long numKeys, long lockMemoryType) {
		return setsFromProxy(proxyOffset, numKeys);
	}
}
