/*
 * Holds one displayed token of a slot: a value, its foreground and background colors, and an
 * optional address that makes it navigable, along with pixel geometry and a baseline that layout
 * code sets and later reads back.
 */
package com.torrofen.monitor;

import java.awt.Color;

public final class SlotContent {
  SlotContent( Object value, Color foreground, Address hyperLink ) {
    m_value = value;
    m_foreground = foreground;
    m_hyperlink = hyperLink;
  }
  SlotContent( Object value, Color foreground ) {
    m_value = value;
    m_foreground = foreground;
    m_hyperlink = null;
  }
  /**
   * Single-value tokens default to black text; the background stays null until setError.
   */
  SlotContent( Object value ) {
    m_value = value;
    m_foreground = Color.BLACK;
    m_hyperlink = null;
  }
  /**
   * Dumps every field, including layout geometry, for debugging and assertion messages.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("value: ");
    sb.append(m_value);
    sb.append(" foreground: ");
    sb.append(m_foreground);
    sb.append(" background: ");
    sb.append(m_background);
    sb.append(" hyperlink ");
    sb.append(m_hyperlink);
    sb.append(" x ");
    sb.append(m_x);
    sb.append(" y ");
    sb.append(m_y);
    sb.append(" height ");
    sb.append(m_height);
    sb.append(" width ");
    sb.append(m_width);
    sb.append(" baseline ");
    sb.append(m_baseline);
    return sb.toString();
  }
  Address getHyperLink() {
    return m_hyperlink;
  }
  boolean isNavigable() {
    return ( m_hyperlink != null );
  }
  /**
   * Marks the token as erroneous with a red background and resets the text to black.
   */
  void setError() {
    m_background = Color.RED;
    m_foreground = Color.BLACK;
  }
  Color getForegroundColor() {
    return m_foreground;
  }
  void setForegroundColor( Color foreground ) {
    m_foreground = foreground;
  }
  Color getBackgroundColor() {
    return m_background;
  }
  /**
   * A null value renders as an empty string rather than the word null.
   */
  String getValueAsString(){
    if ( m_value == null ) { 
      return "";
    }
    return m_value.toString();
  }
  Object getValue() {
    return m_value;
  }
  /**
   * A token whose value is exactly the newline string stands for a line break; the value must not
   * be null.
   */
  boolean isNewLine(){
    assert m_value != null : this;
    return (m_value instanceof String ) && m_value.equals( "\n" );
  }
  void setXOffset( int x ) {
    m_x = x;
  }
  int getXOffset() {
    return m_x;
  }
  void setYOffset( int y ) {
    m_y = y;
  }
  int getYOffset() {
    return m_y;
  }
  void setWidth( int width ) {
    m_width = width;
  }
  int getWidth() {
    return m_width;
  }
  void setHeight( int height ) {
    m_height = height;
  }
  int getHeight() {
    return m_height;
  }
  void setBaseline( int baseline ) {
    m_baseline = baseline;
  }
  int getBaseline() {
    return m_baseline;
  }
  private int m_x = 0; 
  private int m_y = 0; 
  private int m_width = 0; 
  private int m_height = 0; 
  private int m_baseline = 0; 
  private final Object m_value;
  /**
   * Null means the token is not navigable.
   */
  private final Address m_hyperlink;
  private Color m_foreground = null;
  private Color m_background = null;
}
