/*
 * Decodes a struct into one child slot per field returned by decodeObject. The struct's type name
 * appears as a navigable header only when the slot has a name.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkSlot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StructSlot extends SystemSlot { 
  public StructSlot( String slotName, MemoryManager memoryInterface, Address address ) { 
    super( slotName, memoryInterface, address );
  }
  public StructSlot( MemoryManager memoryInterface, TkSlot tkslot ){ 
    super( memoryInterface, tkslot );
  }
  @Override
  protected SlotContent[] decodeValue() throws DecodeException { 
    Address structAddress = getAddress();
    // A SLOT-encoded struct holds an offset; adding SerialLengthSize skips the length that comes
    // before the serialized struct body.
    if ( getAddress().getDataEncoding() == Address.Encoding.SLOT ) { 
      ByteBuffer bb = ByteBuffer.wrap( getMemoryManager().readMemory( getAddress(), MemoryManager.SerialLengthSize ));
      bb.order( ByteOrder.nativeOrder() );
      {
        long seqOffset = bb.getLong();
        seqOffset += MemoryManager.SerialLengthSize;
        structAddress = new Address( getAddress().getType(), seqOffset, Address.Encoding.SERIALIZED );
      }
    }
    TkSlot[] childslots = getMemoryManager().decodeObject( structAddress );
    SlotContent[] slotContentSeq;
    if ( m_name != null ) { 
      TypeDescriptor elemTypeDescr = getMemoryManager().getTypeDescriptor( structAddress.getType() );
      slotContentSeq = new SlotContent[] { 
        new SlotContent( elemTypeDescr.getName(), TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress()),
      };
    } else { 
      // Unnamed slots show no header tokens, only their children.
      slotContentSeq = new SlotContent[ 0 ];
    }
    
    m_children = new Slot[ childslots.length ];
    // Children keep decodeObject's field order, and createTkSlot builds each one from its field
    // slot.
    for( int i = 0; i < m_children.length; ++i ) {
      m_children[ i ] = createTkSlot( childslots[ i ] );
    }
    return slotContentSeq;
  }
}
