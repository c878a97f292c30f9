/*
 * Lazily decodes one memory location into a tree node for a memory viewer. The node is built
 * either from a name and an Address or from a decoded TkSlot field. The first call to
 * getChildCount, isLeaf, getChildAt, getIndexOf or getSlotContent runs decodeObject once.
 * decodeObject combines decodeValue (which picks a rendering from the slot kind or the address
 * type id and fills m_children), decodeName and decodeDetails into a short and a detailed content
 * line. Child nodes are built by reflection from the class that MemoryManager.chooseSlotClass
 * returns. Equality and hashing depend only on the address.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkArray;
import com.torrofen.monitor.types.TkNative;
import com.torrofen.monitor.types.TkSize;
import com.torrofen.monitor.types.TkSlot;
import com.torrofen.monitor.types.TkType;
import com.torrofen.monitor.types.TkULongLong;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Objects;

public class DefaultSlot implements Slot {
  /** Color used for the slot name. */
  private static final Color _SLOT_NAME_COLOR = new Color(180, 26, 138);

  /**
   * Color used for an offset whose address cannot be navigated to.
   */
  private static final Color _BAD_ADDRESS_COLOR = new Color(130, 133, 133);

  /**
   * Used for char and wchar values and for the quoted description in the details.
   */
  protected static final Color STRING_COLOR = new Color(245, 132, 38);
  /**
   * Used for object references, list and hash element addresses, the byte dump of native slots and
   * the offset in the details, usually as navigable links.
   */
  static final Color OFFSET_COLOR = new Color(180, 26, 138);
  /**
   * Used for type names and array or list sizes, each linked to the type descriptor's address.
   */
  protected static final Color TYPE_DESCRIPTOR_COLOR = new Color(19, 136, 216);

  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private final Address m_address;

  /**
   * May be null for address-built slots. decodeName then shows the type name and address, and the
   * struct branch of decodeValue leaves the value empty so the type name does not appear twice.
   */
  protected String m_name;

  /**
   * Chooses between m_fullContent and m_partialContent in getSlotContent. contentAction toggles
   * it.
   */
  private boolean m_details;

  /**
   * m_partialContent followed by the decodeDetails items.
   */
  private SlotContent[] m_fullContent;

  /**
   * Name items, then " = ", then value items. The separator is left out when the value is empty.
   */
  private SlotContent[] m_partialContent;

  /**
   * Null when built from an Address. When it is set, it selects the array and native branches of
   * decodeValue and supplies the size, type code and description shown in the details.
   */
  protected TkSlot m_slot;

  /**
   * Null until decodeValue assigns it and null again after a failed decode. Leaf renderings never
   * assign it.
   */
  protected Slot[] m_children;

  /**
   * Set to false at the end of decodeObject and never set back to true, so decoding, including a
   * failed one, happens only once per instance.
   */
  private boolean m_needDecode;

  private final MemoryManager m_memMgr;

  private static final String _NEW_LINE = "\n";

  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Create a DefaultSlot object from an Address and a name.
   */
  public DefaultSlot(String name, MemoryManager memMgr, Address addr) {
    // The validity assertion below is checked only when assertions are enabled.
    m_memMgr = memMgr;
    m_address = addr;
    m_needDecode = true;

    m_name = name;
    m_slot = null;

    assert m_memMgr.validOffset(m_address.getOffset()) : name;
  }

  /**
   * Create a DefaultSlot object from an TkSlot
   */
  public DefaultSlot(MemoryManager memMgr, TkSlot val) {
    m_memMgr = memMgr;
    m_address = val.getSlotAddress();
    m_needDecode = true;

    m_name = val.getName();
    m_slot = val;

    /** hide anything before the double colon in the name */
    int index = m_name.lastIndexOf("::");
    // Uses index > 0 so that a name that starts with "::" is kept whole. For example,
    // "Outer::Inner::field" becomes "field".
    if (index > 0) {
      m_name = m_name.substring(index + 2);
    }

    assert m_memMgr.validOffset(m_address.getOffset()) : m_name;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Overrides from Object

  @Override
  public String toString() {
    // Renders as name(address), for example "count(<address>)". A null name prints as "null".
    StringBuilder result = new StringBuilder();
    result.append(m_name);
    result.append("(");
    result.append(m_address);
    result.append(")");

    return (result.toString());
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  protected SlotContent[] decodeValue() throws DecodeException {
    // Returns only the value part of the line and, for composite kinds, fills m_children as a side
    // effect. Slot kinds are tested first (array, native), then the address type id. Any failure
    // propagates to decodeObject, which turns it into error text.
    SlotContent[] result;

    if ((m_slot != null) && (m_slot instanceof TkArray)) {
      TypeDescriptor typeDesc = m_memMgr.getTypeDescriptor(m_slot.getType());

      long sz = typeDesc.getFixedObjectSize();

      // The array's byte length must be a whole number of elements. For example, 24 bytes with an
      // element size of 8 gives 3 elements, while 20 bytes throws ERROR_BAD_ARRAY.
      if ((m_slot.getMaxLength() % sz) != 0) {
        String message = Monitor.getResourceManager().getString("ERROR_BAD_ARRAY");
        Object[] messageArguments = { m_slot.getMaxLength(), sz };
        throw new DecodeException(MessageFormat.format(message, messageArguments));
      }

      int count = (int) (((int) m_slot.getMaxLength()) / sz);

      result = new SlotContent[4];
      result[0] = new SlotContent(typeDesc.getName(), TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
      result[1] = new SlotContent("[", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
      result[2] = new SlotContent(Integer.valueOf(count), TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
      result[3] = new SlotContent("]", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());

      Address slotAddr = m_slot.getSlotAddress();
      m_children = new Slot[count];

      for (int i = 0; i < m_children.length; i++) {
        // Element i is i*sz bytes past the slot start and keeps the slot address's type. With sz =
        // 8, "[2]" is at offset + 16.
        Address eltAddr = new Address(slotAddr.getType(), slotAddr.getOffset() + (i * sz),
            Address.Encoding.SLOT);

        // Children get the names "[0]", "[1]" and so on, with a class that chooseSlotClass picks
        // for each element address.
        m_children[i] = createAddressSlot("[" + i + "]", eltAddr);
      }
    } else if ((m_slot != null) && (m_slot instanceof TkNative)) {
      long length = m_slot.getMaxLength();
      Address addr = m_slot.getAddress();

      // At most 16 bytes are read and shown, however large the native field is.
      if (length > 16) {
        length = 16;
      }

      byte[] data = m_memMgr.readMemory(addr, length);

      // Each byte takes three characters ("XX "), and 4 more are reserved for the trailing "...".
      StringBuilder sb = new StringBuilder((int) (3 * length + 4));

      for (int i = 0; i < length; i++) {
        // Masking with 0xFF treats the byte as unsigned, and a single hex digit is zero-padded.
        // For example, the byte -1 gives "FF " and 10 gives "0A ".
        String value = Integer.toHexString(data[i] & 0xFF).toUpperCase();

        if (value.length() == 1) {
          sb.append("0");
        }

        sb.append(value);
        sb.append(" ");
      }

      // Marks truncation. A 40-byte field shows 16 bytes followed by "...".
      if (m_slot.getMaxLength() > length) {
        sb.append("...");
      }

      addr.setHint(Address.ContentHint.BINARY);

      result = new SlotContent[1];
      result[0] = new SlotContent(sb.toString(), OFFSET_COLOR, addr);
    } else {
      Type type = m_address.getType();

      // The decoded object must be a single TkSize field named "offset". Its value becomes a new
      // Address whose type comes from m_slot's address, or DSE_TYPEID_NONE for address-built
      // slots.
      if (type.equals(MemoryManager.DSE_TYPEID_OFFSET)) {
        // We have an "offset".  We'll create a valid address in place of the type
        // field in the retrieved address.

        TkSlot[] slotArray = m_memMgr.decodeObject(m_address);

        assert slotArray.length == 1 : slotArray;
        assert slotArray[0] instanceof TkSize : slotArray[0];

        TkSize newAddrOffset =
            (TkSize) m_memMgr.getSlot(m_address.getType(), slotArray, "offset");

        long addrOffset = newAddrOffset.getValue();

        Type addrType;

        if (m_slot != null) {
          addrType = m_slot.getAddress().getType();
        } else {
          addrType = MemoryManager.DSE_TYPEID_NONE;
        }

        Address addr = new Address(addrType, addrOffset, Address.Encoding.SLOT);

        Object name;

        // Shows the target's type name when a descriptor exists, and otherwise the address itself.
        try {
          name = m_memMgr.getTypeDescriptor(addr.getType()).getName();
        } catch (DecodeException ex) {
          name = addr;
        }

        // A target that cannot be navigated to is shown in grey with no link.
        if (addr.isNavigatable()) {
          result = new SlotContent[1];
          result[0] = new SlotContent(name, TYPE_DESCRIPTOR_COLOR, addr);
        } else {
          result = new SlotContent[1];
          result[0] = new SlotContent(name, _BAD_ADDRESS_COLOR);
        }
      } else if (type.equals(MemoryManager.DSE_TYPEID_OBJREF)) {
        // The reference is rebuilt from three decoded fields: "type", "timestamp" and "oid".
        TkSlot[] slotArray = m_memMgr.decodeObject(m_address);

        Type addrType =
            ((TkType) m_memMgr.getSlot(m_address.getType(), slotArray, "type")).getValue();

        long timestamp =
            ((TkULongLong) m_memMgr.getSlot(m_address.getType(), slotArray,
                "timestamp")).getValue();

        long oid =
            ((TkULongLong) m_memMgr.getSlot(m_address.getType(), slotArray, "oid")).getValue();

        ObjectReference objRef = new ObjectReference(addrType, timestamp, oid);

        // If the referenced type has no descriptor, only the reference is shown, still as a link.
        try {
          TypeDescriptor typeDesc = m_memMgr.getTypeDescriptor(objRef.getType());

          result = new SlotContent[4];
          result[0] = new SlotContent(typeDesc.getName(), OFFSET_COLOR, objRef);
          result[1] = new SlotContent(" (", OFFSET_COLOR, objRef);
          result[2] = new SlotContent(objRef, OFFSET_COLOR, objRef);
          result[3] = new SlotContent(")", OFFSET_COLOR, objRef);
        } catch (DecodeException ex) {
          result = new SlotContent[1];
          result[0] = new SlotContent(objRef, OFFSET_COLOR, objRef);
        }
      } else if (type.equals(MemoryManager.DSE_TYPEID_LIST)) {
        // The element type comes from the "typeSpec" field, and the element addresses come from
        // decodeList. Children are plain labels with links, not decoded slots.
        TkSlot[] slotArray = m_memMgr.decodeObject(m_address);

        Type eltType =
            ((TkType) m_memMgr.getSlot(m_address.getType(), slotArray, "typeSpec")).getValue();

        TypeDescriptor typeDesc = m_memMgr.getTypeDescriptor(eltType);

        Address[] addrArray = m_memMgr.decodeList(m_address);

        result = new SlotContent[5];
        result[0] = new SlotContent("List of ");
        result[1] =
            new SlotContent(typeDesc.getName(), TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
        result[2] = new SlotContent("[", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
        result[3] = new SlotContent(Integer.valueOf(addrArray.length), TYPE_DESCRIPTOR_COLOR,
            typeDesc.getAddress());
        result[4] = new SlotContent("]", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());

        m_children = new Slot[addrArray.length];

        NumberFormat indexFormat = NumberFormat.getInstance();
        // Pads indices to the digit count of the child count. With 250 children, log10(250) ≈ 2.4
        // gives 3 digits, so the labels run "000: " to "249: ".
        indexFormat.setMinimumIntegerDigits(((int) (Math.log(m_children.length) / Math.log(10))) + 1);
        indexFormat.setGroupingUsed(false);
        indexFormat.setParseIntegerOnly(true);

        for (int i = 0; i < m_children.length; i++) {
          SlotContent[] eltContent = new SlotContent[2];
          eltContent[0] = new SlotContent(indexFormat.format(i) + ": ");
          eltContent[1] = new SlotContent(addrArray[i], OFFSET_COLOR, addrArray[i]);
          m_children[i] = new LabelSlot(eltContent);
        }
      } else if (type.equals(MemoryManager.DSE_TYPEID_SMARTHASH)
          || type.equals(MemoryManager.DSE_TYPEID_HASH)) {
        // The count shown in brackets is the number of buckets, not the number of elements. Each
        // bucket becomes a label "index [size]" whose children are links to its element addresses.
        TkSlot[] slotArray = m_memMgr.decodeObject(m_address);

        Type eltType =
            ((TkType) m_memMgr.getSlot(m_address.getType(), slotArray, "objectType")).getValue();

        TypeDescriptor typeDesc = m_memMgr.getTypeDescriptor(eltType);

        Address[][] bucketsAddrArrayArray = m_memMgr.decodeHashBuckets(m_address);

        result = new SlotContent[5];
        result[0] = new SlotContent("Hash of ");
        result[1] =
            new SlotContent(typeDesc.getName(), TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
        result[2] = new SlotContent("[", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
        result[3] = new SlotContent(Integer.valueOf(bucketsAddrArrayArray.length), TYPE_DESCRIPTOR_COLOR,
                typeDesc.getAddress());
        result[4] = new SlotContent("]", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());

        m_children = new Slot[bucketsAddrArrayArray.length];

        NumberFormat indexFormat = NumberFormat.getInstance();
        // Uses the same zero padding as the list branch, based on the bucket count.
        indexFormat.setMinimumIntegerDigits(((int) (Math.log(m_children.length) / Math.log(10))) + 1);
        indexFormat.setGroupingUsed(false);
        indexFormat.setParseIntegerOnly(true);

        for (int i = 0; i < m_children.length; i++) {
          LabelSlot bucket =
              new LabelSlot(indexFormat.format(i) + " [" + bucketsAddrArrayArray[i].length + "]");
          m_children[i] = bucket;

          Slot[] bucketArray = new Slot[bucketsAddrArrayArray[i].length];

          for (int j = 0; j < bucketArray.length; j++) {
            SlotContent[] eltContent = new SlotContent[1];
            eltContent[0] =
                new SlotContent(bucketsAddrArrayArray[i][j], OFFSET_COLOR,
                    bucketsAddrArrayArray[i][j]);
            bucketArray[j] = new LabelSlot(eltContent);
          }

          bucket.setChildren(bucketArray);
        }
      } else if (type.equals(MemoryManager.DSE_TYPEID_CHAR)
              || type.equals(MemoryManager.DSE_TYPEID_WCHAR)
              || type.equals(MemoryManager.DSE_TYPEID_INT16)
              || type.equals(MemoryManager.DSE_TYPEID_UINT16)
              || type.equals(MemoryManager.DSE_TYPEID_INT32)
              || type.equals(MemoryManager.DSE_TYPEID_UINT32)
              || type.equals(MemoryManager.DSE_TYPEID_VOID)
              || type.equals(MemoryManager.DSE_TYPEID_BYTES)
              || type.equals(MemoryManager.DSE_TYPEID_INT64)
              || type.equals(MemoryManager.DSE_TYPEID_UINT64)
              || type.equals(MemoryManager.DSE_TYPEID_TIMESTAMP)
              || type.equals(MemoryManager.DSE_TYPEID_FLOAT)
              || type.equals(MemoryManager.DSE_TYPEID_DOUBLE)
              || type.equals(MemoryManager.DSE_TYPEID_BOOLEAN)
              || type.equals(MemoryManager.DSE_TYPEID_OCTET)
              || type.equals(MemoryManager.DSE_TYPEID_BYTE)
              || type.equals(MemoryManager.DSE_TYPEID_SIZE)
              || type.equals(MemoryManager.DSE_TYPEID_ENUM)) {
        // Scalar-like types are shown inline with no children. The address is marked BINARY before
        // it is used as the link.
        m_address.setHint(Address.ContentHint.BINARY);

        Color color;

        if (type.equals(MemoryManager.DSE_TYPEID_CHAR)
                || type.equals(MemoryManager.DSE_TYPEID_WCHAR)) {
          color = STRING_COLOR;
        } else {
          color = Color.black;
        }

        // Address-built slots have no TkSlot, so the object is decoded and its first field is
        // displayed.
        if (m_slot == null) {
          TkSlot[] slotArray = m_memMgr.decodeObject(m_address);
          result = new SlotContent[1];
          result[0] = new SlotContent(slotArray[0], color, m_address);
        } else {
          result = new SlotContent[1];
          result[0] = new SlotContent(m_slot, color, m_address);
        }
      } else {
        // Any other type is treated as a structure with one child per decoded field, each built
        // through createTkSlot. The type label is shown only for named slots, because decodeName
        // already shows it for unnamed ones.
        TkSlot[] slotArray = m_memMgr.decodeObject(m_address);

        if (m_name != null) {
          TypeDescriptor typeDesc = m_memMgr.getTypeDescriptor(type);
          result = new SlotContent[1];
          result[0] =
              new SlotContent(typeDesc.getName(), TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
        } else {
          result = new SlotContent[0];
        }

        m_children = new Slot[slotArray.length];

        for (int i = 0; i < m_children.length; i++) {
          m_children[i] = createTkSlot(slotArray[i]);
        }
      }
    }

    return (result);
  }

  /**
   * A named slot shows its name. An unnamed one shows "Type(address)", or just the address when no
   * descriptor is found.
   */
  private SlotContent[] decodeName() {
    SlotContent[] result;

    if (m_name != null) {
      result = new SlotContent[1];
      result[0] = new SlotContent(m_name, _SLOT_NAME_COLOR);
    } else {
      try {
        TypeDescriptor typeDesc = m_memMgr.getTypeDescriptor(m_address.getType());
        result = new SlotContent[4];
        result[0] = new SlotContent(typeDesc.getName(), _SLOT_NAME_COLOR);
        result[1] = new SlotContent("(");
        result[2] = new SlotContent(m_address);
        result[3] = new SlotContent(")");
      } catch (DecodeException ex) {
        result = new SlotContent[1];
        result[0] = new SlotContent(m_address, _SLOT_NAME_COLOR);
      }
    }

    return (result);
  }

  /**
   * Builds the extra lines for details mode: species, one "Exposed by" line per interface, the
   * type line, the size and offset line, and a quoted description. A failed descriptor lookup is
   * ignored, so the lines that use the descriptor are left out or replaced by raw values.
   */
  private SlotContent[] decodeDetails() {
    Type type = m_address.getType();

    String[] interfaceNames = null;
    TypeDescriptor typeDesc = null;

    try {
      typeDesc = m_memMgr.getTypeDescriptor(type);
      interfaceNames = typeDesc.getInterfaceNames();
    } catch (DecodeException ex) {
    }

    ArrayList<SlotContent> v = new ArrayList<SlotContent>();

    v.add(new SlotContent(_NEW_LINE));

    if (typeDesc != null) {
      v.add(new SlotContent(typeDesc.getSpecies()));
      v.add(new SlotContent(_NEW_LINE));
    }

    SlotContent slot;

    if (interfaceNames != null) {
      for (String interfaceName : interfaceNames) {
        String name;

        name = "Exposed by " + interfaceName;

        slot = new SlotContent(name);
        v.add(slot);

        slot = new SlotContent(_NEW_LINE);
        v.add(slot);
      }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Type

    slot = new SlotContent("Type ");
    v.add(slot);

    // The slot's type code comes before the type name, separated by "/".
    if (m_slot != null) {
      slot = new SlotContent(m_slot.getTypeCodeString());
      v.add(slot);

      slot = new SlotContent("/");
      v.add(slot);
    }

    if (typeDesc != null) {
      slot = new SlotContent(typeDesc.getName(), TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
      v.add(slot);

      slot = new SlotContent("(", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
      v.add(slot);

      slot = new SlotContent(type, TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
      v.add(slot);

      slot = new SlotContent(")", TYPE_DESCRIPTOR_COLOR, typeDesc.getAddress());
      v.add(slot);
    } else {
      slot = new SlotContent(type);
      v.add(slot);
    }

    slot = new SlotContent(_NEW_LINE);
    v.add(slot);

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Number of bytes

    if (m_slot != null) {
      slot = new SlotContent(Long.valueOf(m_slot.getMaxLength()));
      v.add(slot);
    } else if (typeDesc != null) {
      slot = new SlotContent(Long.valueOf(typeDesc.getFixedObjectSize()));
      v.add(slot);
    } else {
      slot = new SlotContent("??");
      v.add(slot);
    }

    slot = new SlotContent(" bytes at offset ");
    v.add(slot);

    slot = new SlotContent(m_address, OFFSET_COLOR, m_address);
    v.add(slot);

    // Object references also show their proxy address as a second link.
    if (m_address instanceof ObjectReference) {
      slot = new SlotContent(", proxy offset ");
      v.add(slot);

      ObjectReference objRef = (ObjectReference) m_address;

      slot = new SlotContent(objRef.getProxyAddress(), OFFSET_COLOR, objRef.getProxyAddress());
      v.add(slot);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Description

    if (m_slot != null) {
      slot = new SlotContent(_NEW_LINE);
      v.add(slot);

      slot = new SlotContent("\"", STRING_COLOR);
      v.add(slot);

      slot = new SlotContent(m_slot.getDescription(), STRING_COLOR);
      v.add(slot);

      slot = new SlotContent("\"", STRING_COLOR);
      v.add(slot);
    } else if (typeDesc != null) {
      slot = new SlotContent(_NEW_LINE);
      v.add(slot);

      slot = new SlotContent("\"", STRING_COLOR);
      v.add(slot);

      slot = new SlotContent(typeDesc.getDescription(), STRING_COLOR);
      v.add(slot);

      slot = new SlotContent("\"", STRING_COLOR);
      v.add(slot);
    }

    SlotContent[] result = new SlotContent[v.size()];

    return (v.toArray(result));
  }

  /**
   * A TkSlot flagged as null is shown in red as "null" without calling decodeValue. Decode
   * failures become a single text item and mark the name and value items as errors. Name and
   * details are still decoded, so the node always has content.
   */
  private void decodeObject() {
    SlotContent[] valueSlotContent;

    // We need to see whether or not decodeValue works
    // decodeValue might throw two different types of exceptions:
    //   DecodeException
    //   ClassCastException

    boolean decodeValueDecodeException = false;
    boolean decodeValueClassCastException = false;

    try {
      if ((m_slot != null) && m_slot.isNull()) {
        valueSlotContent = new SlotContent[1];
        valueSlotContent[0] = new SlotContent("null", Color.red);
      } else {
        valueSlotContent = decodeValue();
      }
    } catch (DecodeException ex) {
      SlotContent slot;

      slot = new SlotContent(": " + ex.getMessage(), Color.black);
      valueSlotContent = new SlotContent[1];
      valueSlotContent[0] = slot;
      // Discards any children assigned before the failure. For example, the array branch fills
      // m_children before createAddressSlot can throw.
      m_children = null;

      // A null value is not flagged as an error; any other decode failure is.

      if (!ex.isNull()) {
        decodeValueDecodeException = true;
      }
    } catch (ClassCastException ex) {
      SlotContent slot;

      slot = new SlotContent("ClassCastException: " + ex.getMessage(), Color.black);
      valueSlotContent = new SlotContent[1];
      valueSlotContent[0] = slot;
      m_children = null;

      decodeValueClassCastException = true;
    }

    SlotContent[] nameSlotContent = decodeName();

    SlotContent[] detailsSlotContent = decodeDetails();

    int length = 0;

    for (SlotContent slot : nameSlotContent) {
      assert slot != null : nameSlotContent;

      length++;

      // Only the name and value items are flagged. The " = " separator and the details stay
      // unflagged.
      if (decodeValueClassCastException || decodeValueDecodeException) {
        slot.setError();
      }
    }

    for (SlotContent slot : valueSlotContent) {
      assert slot != null : valueSlotContent;

      length++;

      if (decodeValueClassCastException || decodeValueDecodeException) {
        slot.setError();
      }
    }

    // Room for the " = " separator.

    if (valueSlotContent.length != 0) {
      length++;
    }

    // The size is name items plus value items plus one separator. For example, 1 name item and 4
    // value items give 6.
    m_partialContent = new SlotContent[length];

    int i = 0;

    for (SlotContent slot : nameSlotContent) {
      assert slot != null : nameSlotContent;

      m_partialContent[i++] = slot;
    }

    if (valueSlotContent.length != 0) {
      m_partialContent[i++] = new SlotContent(" = ");
    }

    for (SlotContent slot : valueSlotContent) {
      assert slot != null : valueSlotContent;

      m_partialContent[i++] = slot;
    }

    // The full line is the partial line followed by the details items.
    m_fullContent = new SlotContent[m_partialContent.length + detailsSlotContent.length];

    System.arraycopy(m_partialContent, 0, m_fullContent, 0, m_partialContent.length);

    i = m_partialContent.length;

    for (SlotContent slot : detailsSlotContent) {
      assert slot != null : detailsSlotContent;

      m_fullContent[i++] = slot;
    }

    // Cleared only after both arrays exist, so the getters never return them before they are
    // built.
    m_needDecode = false;
  }

  /**
   * The chosen class must have a public constructor taking (String, MemoryManager, Address). Every
   * reflection failure is wrapped in a DecodeException, which decodeObject shows as error text.
   */
  protected Slot createAddressSlot(String name, Address addr) throws DecodeException {
    Slot result;

    try {
      Constructor<?> cons =
          m_memMgr.chooseSlotClass(addr).getConstructor(
              new Class[] { String.class, MemoryManager.class, Address.class });
      result = (Slot) cons.newInstance(new Object[] { name, m_memMgr, addr });
    } catch (NoSuchMethodException ex) {
      throw new DecodeException(ex);
    } catch (InstantiationException ex) {
      throw new DecodeException(ex);
    } catch (IllegalAccessException ex) {
      throw new DecodeException(ex);
    } catch (IllegalArgumentException ex) {
      throw new DecodeException(ex);
    } catch (InvocationTargetException ex) {
      throw new DecodeException(ex);
    }

    return (result);
  }

  /**
   * Same as createAddressSlot, but it needs a public (MemoryManager, TkSlot) constructor. Struct
   * fields are built through it.
   */
  protected Slot createTkSlot(TkSlot tkSlot) throws DecodeException {
    Slot result;

    try {
      Constructor<?> cons =
          m_memMgr.chooseSlotClass(tkSlot).getConstructor(
              new Class[] { MemoryManager.class, TkSlot.class });
      result = (Slot) cons.newInstance(new Object[] { m_memMgr, tkSlot });
    } catch (NoSuchMethodException ex) {
      throw new DecodeException(ex);
    } catch (InstantiationException ex) {
      throw new DecodeException(ex);
    } catch (IllegalAccessException ex) {
      throw new DecodeException(ex);
    } catch (IllegalArgumentException ex) {
      throw new DecodeException(ex);
    } catch (InvocationTargetException ex) {
      throw new DecodeException(ex);
    }

    return (result);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Overrides from Slot

  @Override
  public int getChildCount() {
    if (m_needDecode) {
      decodeObject();
    }

    // Leaf renderings and failed decodes have no children, so they report 0.
    return ((m_children == null) ? 0 : m_children.length);
  }

  /**
   * The object is not a leaf node if decodeObject creates child nodes. If decodeObject
   * doesn't create child nodes, the object is a leaf node.
   */
  @Override
  public boolean isLeaf() {
    if (m_needDecode) {
      decodeObject();
    }

    return ((m_children == null) || (m_children.length == 0));
  }

  @Override
  public Slot getChildAt(int n) {
    if (m_needDecode) {
      decodeObject();
    }

    // n must be in the range [0, getChildCount()). m_children is null for leaf or failed slots.
    return (m_children[n]);
  }

  @Override
  public int getIndexOf(Slot val) {
    if (m_needDecode) {
      decodeObject();
    }

    if (m_children != null) {
      for (int i = 0; i < m_children.length; i++) {
        // Compares by identity, because equals compares addresses only and would match a different
        // child at the same address.
        if (m_children[i] == val) {
          return (i);
        }
      }
    }

    return (-1);
  }

  @Override
  public SlotContent[] getSlotContent() {
    if (m_needDecode) {
      decodeObject();
    }

    // Returns the stored array itself, not a copy.
    return (m_details ? m_fullContent : m_partialContent);
  }

  @Override
  public void contentAction(Monitor memoryViewer, SlotContent slotContent) {
    /** Acting on the first content element toggles the details. */
    if (slotContent == m_partialContent[0]) {
      m_details = !m_details;
    }

    if (slotContent.isNavigable()) {
      memoryViewer.navigateTo(slotContent.getHyperLink());
    }
  }

  /**
   * Lets same-package code set the details mode directly instead of toggling it.
   */
  void setDetails(boolean details) {
    m_details = details;
  }

  @Override
  public Address getAddress() {
    return (m_address);
  }

  @Override
  public boolean equals(Object obj) {
    // Any Slot with an equal address is equal, whatever its name, class or content.
    if (obj == null) {
      return (false);
    }

    if (!(obj instanceof Slot)) {
      return (false);
    }

    return (m_address.equals(((Slot) obj).getAddress()));
  }

  @Override
  public int hashCode() {
    // Hashes only the address, which matches equals.
    int hash = 3;
    hash = 29 * hash + Objects.hashCode(m_address);
    return (hash);
  }

  /**
   * Gives subclasses the manager passed to the constructor.
   */
  protected final MemoryManager getMemoryManager() {
    return (m_memMgr);
  }
}
