/*
 * Adapts the Slot tree to Swing's TreeModel so a tree view can browse decoded memory. Each
 * structural query casts its arguments to Slot and delegates to it. navigateTo swaps in a new root
 * ObjectSlot and tells listeners that the whole structure changed, so views reload from the root.
 */
package com.torrofen.monitor;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SlotModel implements TreeModel {
  private final EventListenerList m_listenerList;
  private ObjectSlot m_root;
  private final MemoryManager m_memMgr;
  SlotModel( MemoryManager memManager ) { 
    m_memMgr = memManager;
    // The listener list must exist before setRoot runs, because setRoot fires an event through it.
    m_listenerList = new EventListenerList();
    setRoot( new ObjectSlot() );
  }

  public void navigateTo( Address address ) { 
    ObjectSlot rootSlot;
    // A null address gives an empty root instead of failing.
    if ( address == null ) { 
      rootSlot = new ObjectSlot();
    } else { 
      rootSlot = new ObjectSlot( m_memMgr, address );
    }
    setRoot( rootSlot );
  }
  private void setRoot( ObjectSlot rootSlot ) { 
    m_root = rootSlot;
    // The event path holds only the new root and no child indices, which tells listeners that the
    // entire tree changed.
    fireTreeStructureChanged( this, new Object[] { m_root }, null, null );
  }
  public Object getRoot(){
    return m_root;
  }
  public int getIndexOfChild( Object parent, Object child ){
    return ((Slot)parent).getIndexOf( (Slot)child );
  }
  public Object getChild( Object parent, int index ) {
    return  ((Slot)parent).getChildAt( index );
  }
  public int getChildCount( Object parent ){
    return ((Slot)parent).getChildCount();
  }
  public boolean isLeaf( Object node ){
    return ((Slot) node).isLeaf();
  }
  /**
   * Edits are not stored: newValue is ignored and listeners are only told that the node at this
   * path changed.
   */
  public void valueForPathChanged( TreePath path, Object newValue ){
    fireTreeNodesChanged(this, path.getPath(), null, null);
  }
  public void addTreeModelListener( TreeModelListener listener ){    
    m_listenerList.add( TreeModelListener.class, listener );
  }
  public void removeTreeModelListener(TreeModelListener listener) { 
    m_listenerList.remove( TreeModelListener.class, listener );
  }

  
  protected void fireTreeNodesChanged( Object source, Object[] path, int[] childIndices, Object[] children ){
    // EventListenerList returns alternating class and listener entries, so the loop walks pairs
    // from the end and notifies listeners in reverse registration order. It builds one shared
    // event lazily, only once a listener is found.
    Object[ ] listeners = m_listenerList.getListenerList();
    TreeModelEvent e = null;
    for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
      if ( listeners[ i ] == TreeModelListener.class ) {
        if ( e == null ) {
          e = new TreeModelEvent( source, path, childIndices, children );
        }
        ( ( TreeModelListener ) listeners[ i + 1 ] ).treeNodesChanged( e );
      }          
    }
  }
  protected void fireTreeNodesInserted( Object source, Object[] path, int[] childIndices, Object[] children ){
    Object[ ] listeners = m_listenerList.getListenerList();
    assert listeners != null : m_listenerList;
    TreeModelEvent e = null;
    for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
      if ( listeners[ i ] == TreeModelListener.class ) {
        if ( e == null ) {
          e = new TreeModelEvent( source, path, childIndices, children );
        }
        ( ( TreeModelListener ) listeners[ i + 1 ] ).treeNodesInserted( e );
      }          
    }
  }

  protected void fireTreeNodesRemoved( Object source, Object[] path, int[] childIndices, Object[] children ){
    Object[ ] listeners = m_listenerList.getListenerList();
    assert listeners != null : m_listenerList;
    TreeModelEvent e = null;
    for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
      if ( listeners[ i ] == TreeModelListener.class ) {
        if ( e == null ) {
          e = new TreeModelEvent( source, path, childIndices, children );
        }
        ( ( TreeModelListener ) listeners[ i + 1 ] ).treeNodesRemoved( e );
      }          
    }
  }
  /**
   * Used by setRoot; it runs the same pair walk with one event shared by all listeners.
   */
  protected void fireTreeStructureChanged( Object source, Object[] path, int[] childIndices, Object[] children ){
    Object[ ] listeners = m_listenerList.getListenerList();
    assert listeners != null : m_listenerList;
    TreeModelEvent e = null;
    for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
      if ( listeners[ i ] == TreeModelListener.class ) {
        if ( e == null ) {
          e = new TreeModelEvent( source, path, childIndices, children );
        }
        ( ( TreeModelListener ) listeners[ i + 1 ] ).treeStructureChanged( e );
      }          
    }
  }
}
