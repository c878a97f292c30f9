package com.torrofen.monitor.types;

import com.torrofen.monitor.DecodeException;

public class TkWChar extends TkChar {

	public TkWChar(String variableName, String variableType, long codeSize, long dataSize, long address, long size,
			long order, boolean isSigned, boolean isBigEndian) {
		super(variableName, variableType, codeSize, dataSize, address, size, order, isSigned, isBigEndian);
	}

	@Override
	public char getValue() throws DecodeException {
		// The cast keeps only the low 16 bits of the value read.
		return (char) readNumericValue();
	}
	
	@Override
	public String toString() {
		// If decoding fails, the exception message is returned as the text instead of being
		// thrown.
		try {
			Character character = Character.valueOf( getValue() );
			return character.toString();
		} catch (DecodeException e) {
			return e.getMessage();
		}
	}
}
