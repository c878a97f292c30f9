/*
 * TypeNode subtype that adds no behaviour, so its nodes differ only by class.
 */
package com.torrofen.monitor;

class TypeNodeJava extends TypeNode implements BrowserNode, Comparable<TypeNode>
{
	public TypeNodeJava(Monitor monitor, final Comparable<?> value, 
        final String property, final Address addr)
	{
        super(monitor, value, property, addr);
	}
}
