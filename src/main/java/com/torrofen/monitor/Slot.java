/*
 * Node of a browsable memory tree: children, display tokens, token actions and address.
 */
package com.torrofen.monitor;

public interface Slot { 
  int getChildCount();

  boolean isLeaf();

  Slot getChildAt( int childIndex );
  
  int getIndexOf( Slot slot );

  SlotContent[] getSlotContent();

  void contentAction( Monitor ui, SlotContent slotContent );
  
  Address getAddress();
}
