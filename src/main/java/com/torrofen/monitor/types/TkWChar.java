/*
 * Reads a numeric value through inherited decoding and presents it as a 16-bit char, printed as a
 * one-character string.
 */
package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

public class TkWChar extends TkChar {

	public TkWChar(String name, String description, long typeCode, long domainId, long typeId, long maxLength,
			long slotOffset, boolean isSerialized, boolean isNull) {
		super(name, description, typeCode, domainId, typeId, maxLength, slotOffset, isSerialized, isNull);
	}

	@Override
	public char getValue() throws DecodeException {
		// The cast narrows the numeric reading to a 16-bit char.
		return (char) readNumericValue();
	}
	
	@Override
	public String toString() {
		// toString cannot throw the checked DecodeException, so a decode failure returns the
		// exception message instead of a character.
		try {
			Character character = Character.valueOf( getValue() );
			return character.toString();
		} catch (DecodeException e) {
			return e.getMessage();
		}
	}
}
