/*
 * TypeNode subtype that adds no behaviour, so its nodes differ only by class.
 */
package com.torrofen.monitor;

class TypeNodeGend extends TypeNode implements BrowserNode, Comparable<TypeNode>
{
	public TypeNodeGend(Monitor monitor, final Comparable<?> value, 
		final String property, final Address addr)
	{
        super(monitor, value, property, addr);
	}
}
