/*
 * Decodes a serialized sequence in monitored memory into header tokens naming the element type and
 * count, plus one child slot per element made by createAddressSlot. A SLOT-encoded address first
 * yields the offset of the serialized data. Elements are then walked in order. Each element's
 * start is the sum of the byte sizes of all earlier elements, because elements may differ in
 * length. Sizes come from length prefixes for strings, sequences and anys, and from decodeObject
 * field slots for everything else.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkSlot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SequenceSlot extends SystemSlot { 
  public SequenceSlot( String slotName, MemoryManager memoryInterface, Address address ) { 
    super( slotName, memoryInterface, address );
  }
  public SequenceSlot( MemoryManager memoryInterface, TkSlot tkslot ) { 
    super( memoryInterface, tkslot );
  }
  @Override
  protected SlotContent[] decodeValue() 
    throws DecodeException { 
    assert getMemoryManager().validAddress( getAddress() );
    
    Address elemAddress = getAddress();
    // a slot holds the offset of the serialized sequence
    if ( getAddress().getDataEncoding() == Address.Encoding.SLOT ) { 
      {
        ByteBuffer bb = ByteBuffer.wrap( getMemoryManager().readMemory( getAddress(), MemoryManager.SerialLengthSize ));
        bb.order( ByteOrder.nativeOrder() );
        
        long seqOffset = bb.getLong();
        assert getMemoryManager().validOffset( seqOffset ) : getAddress();
        elemAddress = new Address( getAddress().getType(), seqOffset, Address.Encoding.SERIALIZED );
      }
    }
    // if not null
    int count = 0;
    // An offset of zero marks a null sequence: count stays 0, so the header shows a count of 0 and
    // no children are made.
    if ( elemAddress.getOffset() != 0 ) { 
      // Two longs are read because the SLOT layout puts a segment offset before the count; in the
      // SERIALIZED layout the first long is the count.
      ByteBuffer bb = ByteBuffer.wrap( getMemoryManager().readMemory( elemAddress, 2 * MemoryManager.SerialLengthSize ));
      bb.order( ByteOrder.nativeOrder() );
      if ( getAddress().getDataEncoding() == Address.Encoding.SLOT ) { 
        // skip the segment offset
        bb.getLong();
      }
      count = (int)bb.getLong();
    }
    TypeDescriptor seqTypeDescr = getMemoryManager().getTypeDescriptor( elemAddress.getType() );
    Type seqElemType = seqTypeDescr.getContainedType();
    // With no contained type recorded, binary data becomes octets and any other type is used as
    // its own element type.
    if ( seqElemType == null ) { 
      if ( seqTypeDescr.getType().equals( MemoryManager.OS_TYPEID_BINARY )) { 
        // binary data is a sequence of octets
        seqElemType = MemoryManager.DSE_TYPEID_OCTET;
      } else { 
        seqElemType = elemAddress.getType();
      }
    }
    TypeDescriptor elemTypeDescr = getMemoryManager().getTypeDescriptor( seqElemType );
    // Entity elements are shown as object references, so both the element type and its descriptor
    // switch.
    if ( elemTypeDescr.isEntity()) { 
      seqElemType = MemoryManager.DSE_TYPEID_OBJREF;
      elemTypeDescr = getMemoryManager().getTypeDescriptor( seqElemType );
    }
    
    SlotContent[] slotContentSequence = new SlotContent[] { 
      new SlotContent( elemTypeDescr.getName(), TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ),
      new SlotContent( "<", TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ),
      new SlotContent( new Integer( count ), TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ), 
      new SlotContent( ">", TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ),
    };
    m_children = new Slot[ count ];
    // Elements begin after the count, and in the SLOT layout also after the segment offset; with L
    // standing for SerialLengthSize, a SLOT sequence's first element is at offset + 2L.
    long elemOffset = MemoryManager.SerialLengthSize;
    if ( getAddress().getDataEncoding() == Address.Encoding.SLOT ) { 
      elemOffset += MemoryManager.SerialLengthSize; // from segment-offset to seq-offset
      }
    for( int i = 0; i < count; ++i ) { 
      Address currentElemAddress = new Address( seqElemType, elemAddress.getOffset() + elemOffset, elemAddress.getDataEncoding() );
      m_children[ i ] = createAddressSlot( "[" + i + "]", currentElemAddress );
      // Length-prefixed elements take L + len bytes: if the first element is a string of length 5
      // at offset + 2L, the next one starts at offset + 3L + 5.
      if ( currentElemAddress.getType().equals(MemoryManager.OS_TYPEID_STRING)
           || elemTypeDescr.isSequence() ) { 
        // need to read the length, it works for strings and sequences.
        ByteBuffer bb = ByteBuffer.wrap( getMemoryManager().readMemory( currentElemAddress, MemoryManager.SerialLengthSize ));
        bb.order( ByteOrder.nativeOrder() );
        long len = bb.getLong();
        elemOffset += MemoryManager.SerialLengthSize; // move past the length
        elemOffset += len; // move past the items
        assert getMemoryManager().validOffset( elemOffset ) : currentElemAddress + ":" + elemOffset;

      } else if ( currentElemAddress.getType().equals( MemoryManager.OS_TYPEID_ANY )) {
	
	// need to read the length of the serialized tail, and advance offset to that of next element
	ByteBuffer bb = ByteBuffer.wrap( getMemoryManager().readMemory( currentElemAddress, MemoryManager.SerialLengthSize ));
        bb.order( ByteOrder.nativeOrder() );
        long len = bb.getLong();
        // An any element spans a length, a type field of SerialTypeSize bytes and len payload
        // bytes, so all three advance the offset.
        elemOffset += MemoryManager.SerialLengthSize; // move past the length
	elemOffset += MemoryManager.SerialTypeSize;
	elemOffset += len;
	assert getMemoryManager().validOffset( elemOffset ) : currentElemAddress + ":" + elemOffset;
      } else { 
        // it's a struct, enum, native,
        TkSlot[] childslots = getMemoryManager().decodeObject( currentElemAddress );
        // For other elements, the size is the sum of calcSize over the element's non-null fields;
        // null fields add nothing.
        for( TkSlot childslot : childslots ) { 
          if ( childslot.isNull()) {  
            continue;
          }
          long size = childslot.calcSize( childslot.getType());
          elemOffset += size;
    assert getMemoryManager().validOffset( elemOffset ) : currentElemAddress + ":" + childslot;
        }
      }
    }
    // The child slots stay in m_children as a side effect; only the header tokens are returned.
    return slotContentSequence;
  }
}
