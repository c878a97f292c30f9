/*
 * Reads a block of memory through the Monitor's memory manager and paints it as rows of 8 bytes:
 * an address column, column headers, hex values and underlined text. navigateTo sets the start
 * address and calls cacheData, which derives the row count from the panel height, reads the bytes
 * and places the two scroll buttons; paintComponent then draws from those cached values. Clicks,
 * wheel and arrow or page keys all scroll by building a new address and calling navigateTo again.
 * A "viewerFont" option change refreshes the font metrics before rereading, because the row count
 * depends on the row height.
 */
package com.torrofen.monitor;

import com.torrofen.uipref.OSPrefManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;

import javax.swing.JPanel;

/**
 * Panel that shows memory as rows of 8 bytes: an address column, the hex values and the bytes as text.
 *
 * The first and last rows hold the scroll up and scroll down buttons over the address column.
 */
public class HexViewer extends JPanel implements PropertyChangeListener
{
	/**
	 * Wires the mouse, wheel and key listeners, registers for option changes and reads the font
	 * metrics; no memory is read until navigateTo is called, so until then m_data is null and
	 * nothing is painted.
	 */
	public HexViewer( Monitor m )
	{
		m_monitor = m;
		// One-character buffer reused by every drawChars call, so painting allocates no array per
		// character.
		m_ca = new char[1];

		m_up = new Rectangle();
		m_down = new Rectangle();

		setBackground( Color.white );

		// handles mouse clicks over up/down scroll buttons
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent ev ) {
				requestFocus();
				// Only the primary button can scroll; other buttons just take focus.
				if( ev.getButton() == MouseEvent.BUTTON1 ) {
					ev.consume();
					click( ev.getX(), ev.getY() );
				}
			}

			@Override
			public void mouseEntered( MouseEvent ev ) {
				// take focus as soon as the pointer enters
				if( !isFocusOwner() )
					requestFocus();
			}
		};
		addMouseListener( mouseAdapter );

		MouseWheelListener mouseWheelListener = new MouseWheelListener() {
			@Override
			public void mouseWheelMoved( MouseWheelEvent ev ) {
				ev.consume();
				// Positive rotation scrolls down by that many rows, negative scrolls up, and zero
				// does nothing.
				int notches = ev.getWheelRotation();
				if( notches > 0 )
					scrollDown( notches );
				if( notches < 0 )
					scrollUp( -notches );
			}
		};
		addMouseWheelListener( mouseWheelListener );

		KeyAdapter keyAdapter = new KeyAdapter() {
			@Override
			public void keyPressed( KeyEvent ev ) {
				int k = ev.getKeyCode();
				if( k == KeyEvent.VK_UP || k == KeyEvent.VK_KP_UP ) {
					scrollUp( 1 );
					ev.consume();
				}
				else if( k == KeyEvent.VK_DOWN || k == KeyEvent.VK_KP_DOWN ) {
					scrollDown( 1 );
					ev.consume();
				}
				else if( k == KeyEvent.VK_PAGE_UP ) {
					// A page moves one row less than the visible count, so one row of the old view
					// stays on screen.
					scrollUp( m_numRows - 1 );
					ev.consume();
				}
				else if( k == KeyEvent.VK_PAGE_DOWN ) {
					scrollDown( m_numRows - 1 );
					ev.consume();
				}
			}
		};
		// Key events only reach a focusable component, which is also why the mouse handlers
		// request focus.
		setFocusable( true );
		addKeyListener( keyAdapter );

		// add this component as a property listener to the MonitorGlobalOptions property change support
		MonitorGlobalOptions globalOptions = (MonitorGlobalOptions)OSPrefManager.getDefault().getUserOption(
				MonitorGlobalOptions.class.getName() );
		globalOptions.addPropertyChangeListener( this );

		// derive metrics
		cacheFontProperties();
	}

	/**
	 * Every scroll path ends here: the start address is replaced, memory is reread for the current
	 * size and the whole panel is repainted. A null address clears both data and error, so nothing
	 * is drawn.
	 */
	public void navigateTo( Address addr )
	{
		m_address = addr;
		cacheData();
		repaint( getBounds() );
	}

	/**
	 * Row height is ascent plus descent with no leading. Hex digits advance by the width of 'D',
	 * while text characters advance by the font's largest advance so every glyph fits its cell.
	 * This must run before cacheData, which divides by the row height.
	 */
	private void cacheFontProperties()
	{
		FontMetrics fm = getFontMetrics( getFont() );
		m_rowHeight = fm.getAscent() + fm.getDescent();
		m_hexCharWidth = fm.charWidth( 'D' );
		m_maxCharWidth = fm.getMaxAdvance();
		m_ascent = fm.getAscent();
		m_descent = fm.getDescent();
	}

	/**
	 * Rebuilds everything painting needs from the current size and address: row count, byte block
	 * or error message, and button rectangles.
	 */
	private void cacheData()
	{
		if( m_address == null ) {
			m_data = null;
			m_error = null;
			return;
		}

		// derived metrics
		m_bounds = getBounds();
		m_insets = getInsets();
		// Two rows are reserved, the top one for headers and the up button and the bottom one for
		// the down button. Example: 200 px inside the insets with 16 px rows gives 200 / 16 = 12,
		// minus 2, so 10 data rows.
		m_numRows = ( getHeight() - ( m_insets.top + m_insets.bottom ) ) / m_rowHeight - 2;

		MemoryManager mman = m_monitor.getMemoryManager();
		m_data = null;
		try {
			if( m_address instanceof ObjectReference ) {
				// The reference is replaced by the address it resolves to, so later scrolls move
				// relative to that address.
				m_address = mman.getObjectAddress( (ObjectReference)m_address );
			}
			// Example: 10 rows read 80 bytes; painting indexes row * 8 + col across exactly this
			// many bytes.
			long len = m_numRows * _NUMBER_COLUMNS;
			m_data = mman.readMemory( m_address, len );
			m_error = null;
		}
		catch( DecodeException e ) {
			// On failure m_data stays null, which blocks scrolling, and the message is painted in
			// place of the dump.
			m_error = e.getMessage();
		}

		// derived metrics
		m_up.x = m_insets.left;
		m_up.y = m_insets.top;
		// Both buttons span the address column: 8 hex digits plus one pixel for the divider line.
		m_up.width = _ADDRESS_SIZE * m_hexCharWidth + 1;
		m_up.height = m_rowHeight;

		m_down.x = m_insets.left;
		// The down button starts one pixel below the top of the last row and is one pixel shorter,
		// so the line drawn there stays visible.
		m_down.y = getHeight() - m_insets.bottom - m_rowHeight + 1;
		m_down.width = _ADDRESS_SIZE * m_hexCharWidth + 1;
		m_down.height = m_rowHeight - 1;
	}

	/**
	 * Clicks outside both buttons are ignored.
	 */
	private void click( int x, int y )
	{
		if( m_up.contains( x, y ) )
			scrollUp( m_numRows - 1 );
		else if( m_down.contains( x, y ) )
			scrollDown( m_numRows - 1 );
	}

	/**
	 * Moves the start back by numrows * 8 bytes and clamps at offset 0. Example: offset 20
	 * scrolled up 3 rows gives 20 - 24 = -4, clamped to 0. Nothing happens while no data is
	 * loaded.
	 */
	private void scrollUp( int numrows )
	{
		if( m_data == null )
			return;
		long off = m_address.getOffset() - numrows * _NUMBER_COLUMNS;
		if( off < 0 )
			off = 0;
		navigateTo( new Address( m_address.getType(), off, Address.Encoding.SLOT ) );
	}

	private void scrollDown( int numrows )
	{
		if( m_data == null )
			return;
		// Scrolling down adds numrows * 8 bytes; like scrollUp, it keeps the type and uses slot
		// encoding.
		long off = m_address.getOffset() + numrows * _NUMBER_COLUMNS;
		navigateTo( new Address( m_address.getType(), off, Address.Encoding.SLOT ) );
	}

	@Override
	public void paintComponent( Graphics g )
	{
		super.paintComponent( g );

		if( m_error != null ) {
			g.drawString( m_error, m_insets.left, m_ascent );
			return;
		}

		if( m_data == null )
			return;

		// A resize since the last cache changes the row count, so the layout is recomputed and the
		// data reread before drawing. A failed reread shows its message instead.
		if( !getBounds().equals( m_bounds ) ) {
			cacheData();
			if( m_data == null ) {
				g.drawString( m_error, m_insets.left, m_ascent );
				return;
			}
		}

		int x = m_insets.left;
		// y is a text baseline; data rows start one row down, below the header row.
		int y = m_ascent + m_insets.top + m_rowHeight;

		// output the row addresses
		for( int i = 0; i < m_numRows; i++ ) {
			// Each row's address is the start offset plus 8 per row, padded to 8 hex digits.
			drawPaddedHexString( m_address.getOffset() + i * _NUMBER_COLUMNS, _ADDRESS_SIZE, x, y, m_hexCharWidth, g );
			y += m_rowHeight;
		}

		// output the column headers
		y = m_ascent + m_insets.top;
		// Hex columns begin after the address column and one gap, and each column takes two digits
		// plus a gap.
		x = m_insets.left + ( _ADDRESS_SIZE * m_hexCharWidth ) + _SPACE_BETWEEN_COLUMNS;
		for( int i = 0; i < _NUMBER_COLUMNS; i++ ) {
			drawPaddedHexString( i, 2, x, y, m_hexCharWidth, g );
			x += 2 * m_hexCharWidth + _SPACE_BETWEEN_COLUMNS;
		}

		// draw lines
		g.setColor( _UNDERLINE_COLOR );
		// The three lines run under the header row, right of the address column and above the
		// bottom button row.
		g.drawLine( m_insets.left, m_rowHeight, getWidth() - m_insets.right, m_rowHeight );
		g.drawLine( m_insets.left + ( _ADDRESS_SIZE * m_hexCharWidth ) + 1, m_insets.top, m_insets.left
				+ ( _ADDRESS_SIZE * m_hexCharWidth ) + 1, getHeight() - m_insets.bottom );
		g.drawLine( m_insets.left, getHeight() - m_insets.bottom - m_rowHeight, getWidth() - m_insets.right,
				getHeight() - m_insets.bottom - m_rowHeight );

		// output the data
		g.setColor( Color.black );
		y = m_ascent + m_insets.top + m_rowHeight;
		for( int row = 0; row < m_numRows; row++ ) {
			// hex values
			x = m_insets.left + ( _ADDRESS_SIZE * m_hexCharWidth ) + _SPACE_BETWEEN_COLUMNS;
			for( int col = 0; col < _NUMBER_COLUMNS; col++ ) {
				// Masking with 0xff turns the signed byte into 0..255, so -1 prints as FF.
				drawPaddedHexString( m_data[ row * _NUMBER_COLUMNS + col ] & 0xff, 2, x, y, m_hexCharWidth, g );
				x += 2 * m_hexCharWidth + _SPACE_BETWEEN_COLUMNS;
			}
			// text
			for( int col = 0; col < _NUMBER_COLUMNS; col++ ) {
				// Control characters become spaces; any other value 0..255 draws as the character
				// with that code point. The text columns continue from x where the hex columns
				// ended.
				char c = (char)( m_data[ row * _NUMBER_COLUMNS + col ] & 0xff );
				if( Character.isISOControl( c ) )
					c = ' ';

				// draw underline
				g.setColor( _UNDERLINE_COLOR );
				// The underline sits one pixel above the descent line and is four pixels shorter
				// than the cell, so neighbouring underlines stay apart.
				g.drawLine( x, y + m_descent - 1, x + m_maxCharWidth - 4, y + m_descent - 1 );

				// draw text character
				m_ca[ 0 ] = c;
				g.setColor( Color.black );
				g.drawChars( m_ca, 0, 1, x, y );
				x += m_maxCharWidth;
			}

			y += m_rowHeight;
		}

		// draw scroll buttons
		g.setColor( _BUTTON_COLOR );
		g.fill3DRect( m_up.x, m_up.y, m_up.width, m_up.height, true );
		g.fill3DRect( m_down.x, m_down.y, m_down.width, m_down.height, true );

		// draw triangles on faces of up/down buttons
		g.setColor( Color.black );
		int[] tx = new int[ 3 ];
		int[] ty = new int[ 3 ];

		// down pointing triangle
		tx[ 0 ] = m_down.x + ( m_down.width / 2 ) - ( m_down.height / 4 );
		ty[ 0 ] = m_down.y + ( m_down.height / 4 );
		tx[ 1 ] = tx[ 0 ] + ( m_down.height / 2 );
		ty[ 1 ] = ty[ 0 ];
		tx[ 2 ] = tx[ 0 ] + ( m_down.height / 4 );
		ty[ 2 ] = ty[ 0 ] + ( m_down.height / 2 );
		g.fillPolygon( tx, ty, tx.length );

		// up pointing triangle
		tx[ 0 ] = m_up.x + ( m_up.width / 2 );
		ty[ 0 ] = m_up.y + ( m_up.height / 4 );
		tx[ 1 ] = tx[ 0 ] - ( m_up.height / 4 );
		ty[ 1 ] = ty[ 0 ] + ( m_up.height / 2 );
		tx[ 2 ] = tx[ 0 ] + ( m_up.height / 4 );
		ty[ 2 ] = ty[ 1 ];
		g.fillPolygon( tx, ty, tx.length );
	}

	/**
	 * Draws hexval in upper-case hex, left-padded with zeros to len digits at a fixed advance per
	 * digit. Example: 0xA with len 2 draws "0A". Longer values are drawn in full, so 0x1FF with
	 * len 2 draws "1FF".
	 */
	private void drawPaddedHexString( long hexval, int len, int x, int y, int charWidth, Graphics g )
	{
		String s = Long.toHexString( hexval ).toUpperCase();

		m_ca[ 0 ] = '0';
		for( int i = 0; i < len - s.length(); i++ ) {
			g.drawChars( m_ca, 0, 1, x, y );
			x += charWidth;
		}

		for( int i = 0; i < s.length(); i++ ) {
			m_ca[ 0 ] = s.charAt( i );
			g.drawChars( m_ca, 0, 1, x, y );
			x += charWidth;
		}
	}

	/**
	 * Writes the cached bytes as text lines: an 8-digit address, eight space-separated hex pairs,
	 * then the row's characters with control characters shown as dots. Nothing is written while no
	 * data is loaded.
	 */
	public void printObject( PrintWriter out )
	{
		if( m_data == null )
			return;
		out.println( "Dumping: " + m_address.toString() );

		String s = "";
		for( int i = 0; i < m_data.length; i++ ) {
			if( i % _NUMBER_COLUMNS == 0 ) {
				// A row's address is the start offset plus the index of its first byte.
				String addr = Long.toHexString( m_address.getOffset() + i ).toUpperCase();
				for( int j = addr.length(); j < _ADDRESS_SIZE; j++ )
					out.print( "0" );
				out.print( addr );
			}
			out.print( " " );
			String cl = Long.toHexString( m_data[ i ] & 0xff ).toUpperCase();
			for( int j = cl.length(); j < 2; j++ )
				out.print( "0" );
			out.print( cl );
			char c = (char)( m_data[ i ] & 0xff );
			if( Character.isISOControl( c ) )
				c = '.';
			s += c;
			// After every eighth byte, the collected characters finish the line and the buffer
			// starts again.
			if( ( i + 1 ) % _NUMBER_COLUMNS == 0 ) {
				out.print( " " );
				out.println( s );
				s = "";
			}
		}
		out.flush();
	}

	@Override
	public void propertyChange( PropertyChangeEvent evt )
	{
		// Metrics are refreshed before the reread, because cacheData divides by the new row
		// height.
		if( evt.getPropertyName().equals( "viewerFont" ) ) {
			setFont( (Font)evt.getNewValue() );
			cacheFontProperties();
			cacheData();
		}
	}

	private static final int _SPACE_BETWEEN_COLUMNS = 8;

	/**
	 * Digits in the address column, which also sets the scroll buttons' width.
	 */
	private static final int _ADDRESS_SIZE = 8;

	/**
	 * Bytes per row: the read length is the row count times this, and each scrolled row moves the
	 * offset by this much.
	 */
	private static final int _NUMBER_COLUMNS = 8;

	private static final Color _9c9ccc_HEX_COLOR = new Color( 156, 156, 204 );

	private static final Color _UNDERLINE_COLOR = _9c9ccc_HEX_COLOR;

	private static final Color _BUTTON_COLOR = _9c9ccc_HEX_COLOR;

	private static final long serialVersionUID = 1L;

	/**
	 * Scratch buffer shared by drawPaddedHexString and the text loop.
	 */
	private final char[] m_ca;

	private final Monitor m_monitor;

	/**
	 * Start of the shown block; after a successful read it is never an object reference.
	 */
	private Address m_address;

	// font metrics
	private int m_rowHeight;

	private int m_hexCharWidth;

	private int m_maxCharWidth;

	private int m_ascent;

	private int m_descent;

	/**
	 * Visible data rows, not counting the header and button rows; set by cacheData.
	 */
	private int m_numRows;

	/**
	 * Bytes of the current view, numRows * 8 long; null when nothing is shown or the read failed.
	 */
	private byte[] m_data;

	/**
	 * Message from the last failed read, painted instead of the dump; null after a successful
	 * read.
	 */
	private String m_error;

	// cached values that determine if it is necessary to recache
	private Rectangle m_bounds;

	/**
	 * Insets captured by cacheData; painting uses them, so they are only valid after a navigation.
	 */
	private Insets m_insets;

	/**
	 * Hit area and painted face of the up button; updated in place by cacheData.
	 */
	private final Rectangle m_up;

	private final Rectangle m_down;
}
