/*
 * Keeps a bounded, browser-style history of addresses and serves it as the list and selection of a
 * combo box. A new navigation drops any entries after the current one, evicts the oldest entry
 * once the depth is reached, appends the address and selects it. Stepping back or forward only
 * moves the position and asks the Monitor to navigate to that entry. Each change is announced to
 * list data listeners with the matching interval or contents event.
 */
package com.torrofen.monitor;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class HistoryModel implements ComboBoxModel<Address>
{
	/**
	 * The depth also sets the list's initial capacity.
	 */
	public HistoryModel( Monitor m, int depth )
	{
		m_monitor = m;
		m_historyDepth = depth;

		m_listenerList = new EventListenerList();

		m_pageNum = 0;
		m_history = new ArrayList<Address>( m_historyDepth );
	}

	/**
	 * The history is cleared before the new depth applies, so no entries need trimming to fit it.
	 */
	public void setHistoryDepth( int depth )
	{
		reset();
		m_historyDepth = depth;
	}

	private void reset()
	{
		// The size is read before clearing so the removal event covers the old range 0..size-1; an
		// empty history fires nothing.
		int ndx1 = m_history.size() - 1;

		m_history.clear();
		m_pageNum = 0;

		if( ndx1 >= 0 ) {
			fireIntervalRemoved( this, 0, ndx1 );
		}
	}

	public void navigateTo( Address path )
	{
		// forcibly reset the model
		if( path == null ) {
			reset();
			return;
		}

		// dont navigate to current location
		if( path.equals( getSelectedItem() ) ) {
			return;
		}

		// [backward history]
		// pop from current location up
		if( m_pageNum + 1 < m_history.size() ) {
			// flush elements from current position
			fireIntervalRemoved( this, m_pageNum + 1, m_history.size() - 1 );
			for( int i = m_history.size() - 1; i >= m_pageNum + 1; i-- ) {
				m_history.remove( i );
			}
		}

		// [normal operation]
		// discard extra depth
		if( m_history.size() >= m_historyDepth ) {
			m_history.remove( 0 );
			fireIntervalRemoved( this, 0, 0 );
		}

		// add new
		m_history.add( path );

		// move currentpage pointer to end
		m_pageNum = m_history.size() - 1;

		// signal edit event
		fireIntervalAdded( this, m_pageNum, m_pageNum );

		// signal selection event
		fireContentsChanged( this, m_pageNum, m_pageNum );
	}

	public void next()
	{
		// At the last entry nothing happens; prior likewise stops at the first.
		if( m_pageNum < m_history.size() - 1 ) {
			setSelectedItem( m_pageNum + 1 );
		}
	}

	public void prior()
	{
		if( m_pageNum > 0 ) {
			setSelectedItem( m_pageNum - 1 );
		}
	}

	public int getNumPages()
	{
		return m_history.size();
	}

	public int getCurrentPageNumber()
	{
		return m_pageNum;
	}

	@Override
	public Address getElementAt( int index )
	{
		return m_history.get( index );
	}

	@Override
	public int getSize()
	{
		return m_history.size();
	}

	@Override
	public Object getSelectedItem()
	{
		Object o = null;
		// With an empty history, page 0 is out of range and null is returned.
		if( m_pageNum < m_history.size() ) {
			o = m_history.get( m_pageNum );
		}
		return o;
	}

	/**
	 * Listeners hear of the new selection before the monitor is asked to show that entry.
	 */
	private void setSelectedItem( int page )
	{
		m_pageNum = page;
		fireContentsChanged( this, m_pageNum, m_pageNum );
		m_monitor.navigateTo( m_history.get( m_pageNum ) );
	}

	@Override
	public void setSelectedItem( Object anItem )
	{
		// Items not in the history, such as typed text, are ignored, and so is the current entry.
		// indexOf uses equals, so the first equal entry is selected.
		int ndx = m_history.indexOf( anItem );
		if( ndx >= 0 && ndx != m_pageNum ) {
			setSelectedItem( ndx );
		}
	}

	@Override
	public void addListDataListener( ListDataListener l )
	{
		m_listenerList.add( ListDataListener.class, l );
	}

	@Override
	public void removeListDataListener( ListDataListener l )
	{
		m_listenerList.remove( ListDataListener.class, l );
	}

	protected void fireContentsChanged( Object source, int index0, int index1 )
	{
		Object[] listeners = m_listenerList.getListenerList();
		ListDataEvent e = null;
		// EventListenerList stores class and listener in pairs; stepping back by two from the end
		// notifies the most recently added listener first, and the event is built only once a
		// listener is found.
		for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
			if( listeners[ i ] == ListDataListener.class ) {
				if( e == null ) {
					e = new ListDataEvent( this, ListDataEvent.CONTENTS_CHANGED, index0, index1 );
				}
				( (ListDataListener)listeners[ i + 1 ] ).contentsChanged( e );
			}
		}
	}

	protected void fireIntervalAdded( Object source, int index0, int index1 )
	{
		// Walks the listeners the same way as fireContentsChanged, called after entries are
		// appended.
		Object[] listeners = m_listenerList.getListenerList();
		ListDataEvent e = null;
		for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
			if( listeners[ i ] == ListDataListener.class ) {
				if( e == null ) {
					e = new ListDataEvent( this, ListDataEvent.INTERVAL_ADDED, index0, index1 );
				}
				( (ListDataListener)listeners[ i + 1 ] ).intervalAdded( e );
			}
		}
	}

	protected void fireIntervalRemoved( Object source, int index0, int index1 )
	{
		// Same walk; the range passed must cover the removed indices.
		Object[] listeners = m_listenerList.getListenerList();
		ListDataEvent e = null;
		for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
			if( listeners[ i ] == ListDataListener.class ) {
				if( e == null ) {
					e = new ListDataEvent( this, ListDataEvent.INTERVAL_REMOVED, index0, index1 );
				}
				( (ListDataListener)listeners[ i + 1 ] ).intervalRemoved( e );
			}
		}
	}

	private final Monitor m_monitor;

	private final EventListenerList m_listenerList;

	private final ArrayList<Address> m_history;

	/**
	 * Index of the selected entry: 0 when the history is empty, otherwise a valid index.
	 */
	private int m_pageNum;

	private int m_historyDepth;
}
