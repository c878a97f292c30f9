/*
 * Slot for a role object. It decodes the object at its address into child slots, takes the value
 * of the "ref" slot as the referenced object, and shows that object's type name and reference as
 * one content row linked to the object. The decoded slots become this slot's children.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkObjectReference;
import com.torrofen.monitor.types.TkSlot;

/**
 * A role shows the object it refers to, linked to it, and its slots as children.
 */
public class RoleSlot extends SystemSlot {
  public RoleSlot( String slotName, MemoryManager memoryInterface, Address address ) {
    super( slotName, memoryInterface, address );
  }
  public RoleSlot( MemoryManager memoryInterface, TkSlot tkslot ) {
    super( memoryInterface, tkslot );
  }
  @Override
  protected SlotContent[] decodeValue() throws DecodeException {
    TkSlot[] childslots = getMemoryManager().decodeObject( getAddress() );
    ObjectReference objRef = ((TkObjectReference)getMemoryManager().getSlot( getAddress().getType(), childslots, "ref" )).getValue();
    // Every decoded slot becomes a child, including the "ref" slot itself.
    m_children = new Slot[ childslots.length ];
    for( int i = 0; i < m_children.length; ++i ) {
      m_children[ i ] = createTkSlot( childslots[ i ] );
    }
    String name = getMemoryManager().getTypeDescriptor( objRef.getType() ).getName();
    // The content carries objRef as its value, which serves as the link target, and uses
    // OFFSET_COLOR.
    return new SlotContent[] { new SlotContent( name + " (" + objRef + ")", OFFSET_COLOR, objRef ) };
  }
}
