/*
 * Decodes built-in system types by checking the address type against known type ids in turn, and
 * hands anything unmatched to the DefaultSlot decoding. Most branches read the fields that
 * decodeObject yields, pick them out by name through getSlot, and turn them into display tokens.
 * The array branch also fills m_children with one addressed child per element. When a type
 * descriptor lookup fails, the typespec, smart reference and any branches show the raw Type,
 * reference or address instead of passing the error on. Enum and implArchType values are mapped to
 * readable labels using the slot's field name.
 */
package com.torrofen.monitor;

import com.torrofen.monitor.types.TkEnum;
import com.torrofen.monitor.types.TkLongLong;
import com.torrofen.monitor.types.TkObjectReference;
import com.torrofen.monitor.types.TkOffset;
import com.torrofen.monitor.types.TkSize;
import com.torrofen.monitor.types.TkSlot;
import com.torrofen.monitor.types.TkType;
import com.torrofen.monitor.types.TkULong;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemSlot extends DefaultSlot {
  public SystemSlot( String slotName, MemoryManager memoryInterface, Address address ) { 
    super( slotName, memoryInterface, address ); 
  }
  public SystemSlot( MemoryManager memoryInterface, TkSlot tkslot ) {
    super( memoryInterface, tkslot );
  }
  @Override
  protected SlotContent[] decodeValue() 
    throws DecodeException {
    Type addrType = getAddress().getType();
    if ( addrType.equals( MemoryManager.OS_TYPEID_ANY )) {
      return decodeOSAny( getAddress() );
    } else if ( addrType.equals( MemoryManager.DSE_TYPEID_TYPESPEC )) {
      // [domainId, typeId]
      TkSlot[] elemslots = getMemoryManager().decodeObject( getAddress() );
      // A typespec is a pair of domain id and type id; the rebuilt Type is shown by its descriptor
      // name when one is found.
      assert elemslots.length == 2 : addrType + ":" + elemslots.length;
      
      long domainId = ((TkULong)getMemoryManager().getSlot( getAddress().getType(), elemslots, "domainId" )).getValue();
      long typeId = ((TkULong)getMemoryManager().getSlot( getAddress().getType(), elemslots, "typeId" )).getValue();
      Type specType = new Type( domainId, typeId );

      SlotContent[] slotContentSequence;
      try { 
        TypeDescriptor elemTypeDescr = getMemoryManager().getTypeDescriptor( specType );
        slotContentSequence = new SlotContent[] { 
          new SlotContent( elemTypeDescr.getName(), TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress())
        };
      } catch( DecodeException de ) { 
        // An unknown type is shown as the raw Type instead of failing the whole slot.
        slotContentSequence = new SlotContent[] { 
          new SlotContent( specType ) 
        };
      }
      return slotContentSequence;
    } else if ( addrType.equals( MemoryManager.DSE_TYPEID_SMARTREF )) {
      // [objRef]
      TkSlot[] elemslots = getMemoryManager().decodeObject( getAddress() );
      assert elemslots.length == 1 : addrType + ":" + elemslots.length;
      // The reference also serves as the hyperlink, so the token navigates to the referenced
      // object; its text is the type name followed by the reference in parentheses.
      ObjectReference objRef = ((TkObjectReference)getMemoryManager().getSlot( getAddress().getType(), elemslots, "objRef" )).getValue();
      SlotContent[] slotContentSequence;
      try { 
        TypeDescriptor elemTypeDescr = getMemoryManager().getTypeDescriptor( objRef.getType() );
        slotContentSequence = new SlotContent[] { 
          new SlotContent( elemTypeDescr.getName() + " (" + objRef + ")", OFFSET_COLOR, objRef )
        };
      } catch( DecodeException de ) { 
        // Without a descriptor, the bare reference is shown and stays navigable.
        slotContentSequence = new SlotContent[] { 
          new SlotContent( objRef, OFFSET_COLOR, objRef )
        };
      }
      return slotContentSequence;
    } else if ( addrType.equals( MemoryManager.DSE_TYPEID_TIMESPEC )) {
      // [seconds, nanoSeconds]
      TkSlot[] elemslots = getMemoryManager().decodeObject( getAddress() );
      assert elemslots.length == 2 : addrType + ":" + elemslots.length;
      long seconds = ((TkLongLong)getMemoryManager().getSlot( getAddress().getType(), elemslots, "seconds" )).getValue();
      long nanoSeconds = ((TkLongLong)getMemoryManager().getSlot( getAddress().getType(), elemslots, "nanoSeconds" )).getValue();
      // Nanoseconds are scaled into the fractional part: 3 seconds and 500000000 nanoseconds give
      // 3.5, shown followed by the word seconds.
      double totalSeconds = seconds + nanoSeconds * 1.0e-9;
      SlotContent[] slotContentSequence = new SlotContent[] { 
        new SlotContent( totalSeconds ),
        new SlotContent( " seconds" ),
      };
      return slotContentSequence;
    } else if ( addrType.equals( MemoryManager.DSE_TYPEID_DATETIME )) {
      //[utcMilliseconds] long long
      TkSlot[] elemslots = getMemoryManager().decodeObject( getAddress() );
      assert elemslots.length == 1 : addrType + ":" + elemslots.length;
      long utcMilliseconds = ((TkLongLong)getMemoryManager().getSlot( getAddress().getType(), elemslots, "utcMilliseconds" )).getValue();
      // SimpleDateFormat uses the JVM's default time zone, so the stored UTC milliseconds are
      // shown as local clock time to the second.
      DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
          SlotContent[] slotContentSequence = new SlotContent[] { 
            new SlotContent( df.format( new Date( utcMilliseconds )))
          };
      return slotContentSequence;
    } else if ( addrType.equals( MemoryManager.OS_TYPEID_ARRAY )) {
      return decodeOSArray( getAddress() );
    } else if ( addrType.equals( MemoryManager.DSE_TYPEID_UINT32 )
                && null != m_name && m_name.equals( "implArchType" )) { 
      // Only a UINT32 field named implArchType reaches here; other UINT32 fields, and unnamed
      // ones, get the default decoding.
      return decodeImplArchType();
    } else if ( addrType.equals( MemoryManager.DSE_TYPEID_ENUM )) { 
      return decodeEnum();
    }
    return super.decodeValue();
  }
  /**
   * Chooses a label lookup on the enum type descriptor by field name. Every enum shares one type
   * id, so the field name decides which table applies. Names not listed show the raw numeric
   * value.
   */
  private SlotContent[] decodeEnum() throws DecodeException { 
    // Requires a named TkEnum slot; the asserts check this only when assertions are enabled.
    assert m_slot instanceof TkEnum : m_slot;
    assert m_name != null : m_slot;
    SlotContent[] value;
    TkEnum tkEnum = (TkEnum)m_slot;
    String valueString;
    Type addrType = getAddress().getType();
    assert addrType.equals( MemoryManager.DSE_TYPEID_ENUM ) : addrType;
    TypeDescriptor typeDescr = getMemoryManager().getTypeDescriptor( addrType );
    if ( m_name.equals( "species" )) {
      valueString = typeDescr.getSpecies( tkEnum.getValue() );
    } else if ( m_name.equals( "behavior" )) { 
      valueString = typeDescr.getBehavior( tkEnum.getValue() );
    } else if ( m_name.equals( "implService" )) { 
      valueString = typeDescr.getImplService( tkEnum.getValue() );
    } else if ( m_name.equals( "isolationLevel" )) { 
      valueString = typeDescr.getTransactionIsolation( tkEnum.getValue() );
    } else if ( m_name.equals( "txnLockMemoryType" )) { 
      valueString = typeDescr.getLockMemory( tkEnum.getValue() );
    } else if ( m_name.equals( "mlockType" )) { 
      valueString = typeDescr.getLockType( tkEnum.getValue() );
    } else if ( m_name.equals( "tdState" )) { 
      valueString = typeDescr.getTypeDescriptorState( tkEnum.getValue() );
    } else if ( m_name.equals( "lifeTime")) { 
      valueString = typeDescr.getSlotDescriptorLifeTime( tkEnum.getValue() );
    } else if ( m_name.equals( "typeCode")) { 
      valueString = typeDescr.getSlotDescriptorTypeCode( tkEnum.getValue() );
    } else if ( m_name.equals( "boundValue")) { 
      valueString = typeDescr.getSlotDescriptorBound( tkEnum.getValue() );
    } else { 
      valueString = String.valueOf( tkEnum.getValue());
    }
    value = new SlotContent[] { 
      new SlotContent( valueString )
    };
    return value;
  }
  /**
   * Maps the three known architecture constants to labels; any other value is shown as its decimal
   * number.
   */
  private SlotContent[] decodeImplArchType() throws DecodeException { 
    assert m_slot instanceof TkULong : m_slot;
    assert m_name.equals( "implArchType" ) : m_name;
    SlotContent[] value;
    TkULong implArchTypeSlot = (TkULong)m_slot;
    long implArchType = implArchTypeSlot.getValue();
    String implArchTypeStr;
    if ( implArchType == MemoryManager.DSE_IA_INVALID ) {
      implArchTypeStr = "Invalid";
    } else if ( implArchType == MemoryManager.DSE_IA_SOFTWIRE ) {
      implArchTypeStr = "IDLos";
    } else if ( implArchType == MemoryManager.DSE_IA_JAVA ) {
      implArchTypeStr = "Java";
    } else implArchTypeStr = String.valueOf( implArchType );
    value = new SlotContent[] {
      new SlotContent( implArchTypeStr ) 
    };
    return value;
  }
  /**
   * Reads the array header fields numElems, typeSize, typeSpec and smOffset, shows the element
   * type name with the count, and makes one child per element.
   */
  private SlotContent[] decodeOSArray( Address address ) throws DecodeException { 
    assert address.getType().equals(MemoryManager.OS_TYPEID_ARRAY) : address.getType();
    TkSlot[] elemslots = getMemoryManager().decodeObject( address );
    Type addrType = address.getType();
    int intNumElems = ( int )((TkSize)getMemoryManager().getSlot( addrType, elemslots, "numElems" )).getValue();
    int intTypeSize = ( int )((TkSize)getMemoryManager().getSlot( addrType, elemslots, "typeSize" )).getValue();
    Type typeSpec = ((TkType)getMemoryManager().getSlot( addrType, elemslots, "typeSpec" )).getValue();
    Address smOffset = ((TkOffset)getMemoryManager().getSlot( addrType, elemslots, "smOffset" )).getValue();
    
    // Children get SLOT encoding, so sequence, struct and any elements will read a stored offset
    // at their address.
    Address arrayAddress = new Address( typeSpec, smOffset.getOffset(), Address.Encoding.SLOT );
    SlotContent[] slotContentSequence;
    
    TypeDescriptor elemTypeDescr = getMemoryManager().getTypeDescriptor( typeSpec );
    // Entity elements are labelled as object references, but the children keep typeSpec as their
    // type.
    if ( elemTypeDescr.isEntity()) {
      elemTypeDescr = getMemoryManager().getTypeDescriptor( MemoryManager.DSE_TYPEID_OBJREF );
    }
    slotContentSequence = new SlotContent[] { 
      new SlotContent( elemTypeDescr.getName(), TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ),
      new SlotContent( "<", TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ),
      new SlotContent( Integer.valueOf( intNumElems ), TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ),
      new SlotContent( ">", TYPE_DESCRIPTOR_COLOR, elemTypeDescr.getAddress() ),
    };
    m_children = new Slot[ intNumElems ];
    for( int i = 0; i < intNumElems; ++i ){ 
      // Element i is placed (i+1) typeSize bytes past smOffset: with smOffset 1000 and typeSize
      // 16, element 0 is at 1016 and element 1 at 1032.
      Address childAddress = new Address( typeSpec, arrayAddress.getOffset() + ( (i+1) * intTypeSize ), Address.Encoding.SLOT );
      m_children[ i ] = createAddressSlot( "[" + i + "]", childAddress );
    }
    return slotContentSequence;
  }
  /**
   * Shows an any as a single navigable token that names the contained value's type and links to
   * the value's serialized bytes.
   */
  private SlotContent[] decodeOSAny( Address address ) throws DecodeException { 
    assert address.getType().equals(MemoryManager.OS_TYPEID_ANY) : address.getType();
    Address structTailAddr = address;
    // A SLOT-encoded any holds an offset; adding SerialLengthSize steps past the leading length to
    // the tail, as StructSlot does.
    if ( address.getDataEncoding() == Address.Encoding.SLOT ) { 
      ByteBuffer bb = ByteBuffer.wrap( getMemoryManager().readMemory( address, MemoryManager.SerialLengthSize ));
      bb.order( ByteOrder.nativeOrder() );
      long structOffset = bb.getLong() + MemoryManager.SerialLengthSize;
      structTailAddr = new Address( address.getType(), structOffset, Address.Encoding.SERIALIZED );
    }
    // The tail begins with a length, followed by the type stored as a type id int and then a
    // domain id int.
    ByteBuffer bb = ByteBuffer.wrap( getMemoryManager().readMemory( structTailAddr, MemoryManager.SerialLengthSize + MemoryManager.SerialTypeSize ));
    bb.order( ByteOrder.nativeOrder() );
    long size = bb.getLong();
    SlotContent[] slotContentSequence;
    // A zero length means no value is held; it is shown as the word null and the type field is not
    // read.
    if ( size == 0 ) { 
      slotContentSequence = new SlotContent[] { new SlotContent( "null" )};
      return slotContentSequence;
    }
    long typeId = bb.getInt();
    long domainId = bb.getInt();
    Type elemType = new Type( domainId, typeId );
    // The value's bytes start right after the length and type fields.
    Address elemAddress = new Address( elemType, 
                                       structTailAddr.getOffset() 
                                       + MemoryManager.SerialLengthSize
                                       + MemoryManager.SerialTypeSize,
                                       Address.Encoding.SERIALIZED );
    
    Object name;
    try { 
      TypeDescriptor elemTypeDescr = getMemoryManager().getTypeDescriptor( elemAddress.getType() );
      name = elemTypeDescr.getName();
    } catch( DecodeException e ) { 
      // If the type is unknown, the address itself is used as the token text.
      name = elemAddress;
    }
    slotContentSequence = new SlotContent[] { 
      new SlotContent( name, OFFSET_COLOR, elemAddress )
    };
    return slotContentSequence;
  }
}
