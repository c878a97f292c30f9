/*
 * Builds the navigation bar: back and forward buttons step through a HistoryModel, an editable
 * combo box shows that model and parses typed addresses, and two buttons show the selected address
 * again with a structured or binary content hint. The Monitor calls navigateTo on this listener,
 * which passes the address to the model and then sets the buttons from the model's new position.
 * Global options supply the history depth and the combo box font, and a depth change clears the
 * history.
 */
package com.torrofen.monitor;

import com.torrofen.uipref.OSPrefManager;
import com.torrofen.utils.ResourceManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Navigation bar with back/forward buttons, an editable address field and buttons for the slot and hex views.
 */
public class HistoryBrowser extends JPanel implements NavigationListener, PropertyChangeListener
{
	/**
	 * Lays out one row: back at column 0, forward at 1, the combo box at 2 taking all spare width,
	 * and the slot and hex buttons at 4 and 5. All four buttons start disabled until the first
	 * navigation.
	 */
	public HistoryBrowser( Monitor monitor )
	{
		m_monitor = monitor;

		MonitorGlobalOptions globalOptions = (MonitorGlobalOptions)OSPrefManager.getDefault().getUserOption(
				MonitorGlobalOptions.class.getName() );
		// The model takes its depth from the options once; later depth changes arrive through
		// propertyChange.
		m_model = new HistoryModel( m_monitor, globalOptions.getHistoryDepth() );

		// layout grid
		setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;

		ResourceManager rman = Monitor.getResourceManager();

		Insets insets = new Insets( 3, 3, 3, 3 );

		// add left arrow
		String tip = rman.getString( "LEFTARROW_NAME" );
		ImageIcon img = rman.getIcon( "LEFTARROW_ICON" );
		m_leftArrow = new JButton( img );
		m_leftArrow.setToolTipText( tip );
		m_leftArrow.setMargin( insets );
		m_leftArrow.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// The model moves its selection and itself asks the monitor to navigate to the
				// chosen entry.
				m_model.prior();
			}
		} );
		m_leftArrow.setEnabled( false );
		add( m_leftArrow, c );
		c.gridx = 1;

		// add right arrow
		tip = rman.getString( "RIGHTARROW_NAME" );
		img = rman.getIcon( "RIGHTARROW_ICON" );
		m_rightArrow = new JButton( img );
		m_rightArrow.setToolTipText( tip );
		m_rightArrow.setMargin( insets );
		m_rightArrow.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				m_model.next();
			}
		} );
		m_rightArrow.setEnabled( false );
		add( m_rightArrow, c );

		// add slot view
		c.gridx = 4;
		tip = rman.getString( "SLOT_NAME" );
		img = rman.getIcon( "SLOT_ICON" );
		m_slotView = new JButton( img );
		m_slotView.setToolTipText( tip );
		m_slotView.setMargin( insets );
		m_slotView.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// The hint is set on the Address object held in the history, not on a new one. The
				// button is enabled only when the history is non-empty, so a selection exists.
				Address addr = (Address)m_model.getSelectedItem();
				addr.setHint( Address.ContentHint.STRUCTURED );
				m_monitor.navigateTo( addr );
			}
		} );
		m_slotView.setEnabled( false );
		add( m_slotView, c );

		// add hex view
		c.gridx = 5;
		tip = rman.getString( "HEX_NAME" );
		img = rman.getIcon( "HEX_ICON" );
		m_hexView = new JButton( img );
		m_hexView.setToolTipText( tip );
		m_hexView.setMargin( insets );
		m_hexView.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// Same as the slot button, but with the binary hint.
				Address addr = (Address)m_model.getSelectedItem();
				addr.setHint( Address.ContentHint.BINARY );
				m_monitor.navigateTo( addr );
			}
		} );
		m_hexView.setEnabled( false );
		add( m_hexView, c );

		// add text field
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 2;
		c.weightx = 1;
		m_comboBox = new JComboBox<Address>( m_model );
		m_comboBox.setEditable( true );
		// Height comes from the arrow button so the box lines up with the buttons; the width is
		// 220 preferred and 50 minimum.
		Dimension dim = m_rightArrow.getPreferredSize();
		dim.width = 220;
		m_comboBox.setPreferredSize( dim );
		dim.width = 50;
		m_comboBox.setMinimumSize( dim );
		add( m_comboBox, c );

		// combo box events
		m_comboBox.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				assert ( e.getSource() instanceof JComboBox ) : e.getSource();
				// Only text typed into the editor is parsed; picking an existing Address from the
				// list leaves an Address in the editor and returns here.
				Object o = ( (JComboBox)e.getSource() ).getEditor().getItem();
				if( !( o instanceof String ) ) {
					return;
				}
				String s = (String)o;

				// parse field
				StringTokenizer st = new StringTokenizer( s, ": " );

				try {
					// Offset, ID+IDH+Offset, id1+id2+id3+id4
					Address address = null;
					// countTokens counts only the tokens not yet read, so a branch that consumes
					// its input stops later branches from matching. Inputs with 2, or 5 or more
					// fields navigate nowhere.
					if( st.countTokens() == 1 ) {
						// Offset
						Long offset = Long.decode( st.nextToken() );
						// A lone offset gets a type whose two ids are zero. Long.decode reads
						// decimal, 0x or # hex and leading-zero octal, so "0x40" and "64" give the
						// same offset.
						Type type = new Type( 0L, 0L );
						address = new Address( type, offset.longValue(), Address.Encoding.SLOT );
					}
					if( st.countTokens() == 3 ) {
						// ID+IDH+Offset
						Long id = Long.decode( st.nextToken() );
						Long idh = Long.decode( st.nextToken() );
						Long offset = Long.decode( st.nextToken() );
						// Example: "3:0:0x10" is type (3, 0) at offset 16.
						Type type = new Type( id.longValue(), idh.longValue() );
						address = new Address( type, offset.longValue(), Address.Encoding.SLOT );
					}
					if( st.countTokens() == 4 ) {
						// id1+id2+id3+id4
						Long id1 = Long.decode( st.nextToken() );
						Long id2 = Long.decode( st.nextToken() );
						Long id3 = Long.decode( st.nextToken() );
						Long id4 = Long.decode( st.nextToken() );
						// Four fields name an object rather than an offset; the hex view resolves
						// it to an address when it reads memory.
						address = new ObjectReference( id1.longValue(), id2.longValue(), id3.longValue(),
								id4.longValue() );
					}
					if( address != null ) {
						m_monitor.navigateTo( address );
					}
				}
				catch( NumberFormatException e2 ) {
					// conversion failure
				}
			}
		} );

		// register components as property listeners
		globalOptions.addPropertyChangeListener( this );

		// register ourselves as a listener on the monitor
		m_monitor.addNavigationListener( this );
	}

	/**
	 * The model must record the address before the buttons are updated, since the buttons are
	 * enabled from its new size and position.
	 */
	@Override
	public void navigateTo( NavigationEvent event )
	{
		// inform model of navigation...
		m_model.navigateTo( event.getAddress() );
		// update UI according to navigation...
		updateNavigationButtons();
	}

	/**
	 * Forward is enabled only when entries follow the current one, back only when some precede it,
	 * and the view buttons only when the history is non-empty. Example: 3 entries at page 1
	 * enables both arrows, while page 2 enables back only.
	 */
	private void updateNavigationButtons()
	{
		int numPage = m_model.getNumPages();
		int currentPage = m_model.getCurrentPageNumber();
		// configure page navigation buttons
		m_rightArrow.setEnabled( currentPage < numPage - 1 );
		m_leftArrow.setEnabled( currentPage > 0 );
		// configure view buttons
		m_slotView.setEnabled( numPage > 0 );
		m_hexView.setEnabled( numPage > 0 );
	}

	@Override
	public void propertyChange( PropertyChangeEvent evt )
	{
		if( evt.getPropertyName().equals( "menuFont" ) ) {
			m_comboBox.setFont( (Font)evt.getNewValue() );
		}
		if( evt.getPropertyName().equals( "historyDepth" ) ) {
			// setHistoryDepth already clears the model; navigating the monitor to null passes that
			// reset on through the monitor.
			int newHistoryDepth = (Integer)evt.getNewValue();
			m_model.setHistoryDepth( newHistoryDepth );
			// forcibly reset the model here
			m_monitor.navigateTo( null );
		}
	}

	private static final long serialVersionUID = 1L;

	private JButton m_rightArrow;

	private JButton m_leftArrow;

	private JButton m_slotView;

	private JButton m_hexView;

	private JComboBox<Address> m_comboBox;

	/**
	 * Shared with the combo box as its data model; it holds the history and the current selection.
	 */
	private HistoryModel m_model;

	private Monitor m_monitor;

}
