/*
 * Tree node for one entry in the browser, holding a comparable key, a display name and its child
 * nodes, and navigating the monitor to its address when acted on. Its label, leaf state and sort
 * order depend on the instance count set by the loader. Static settings shared by every node
 * choose whether counts and keys appear in labels and how nodes are ordered.
 */
package com.torrofen.monitor;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

class TypeNode implements BrowserNode, Comparable<TypeNode>
{
	/**
	 * A null name falls back to the key's text. The collation key is built once from the final
	 * name, so name sorting follows the default locale's collation without rebuilding it per
	 * comparison.
	 */
	public TypeNode(final Monitor monitor, final Comparable value, 
        final String name, final Address address)
	{
        m_monitor = monitor;
        
		m_numInstances = 0;
		m_children = new ArrayList<BrowserNode>(11);
		m_value = value;
        m_address = address;
        if (name == null)
        {
            m_name = value.toString();
        }
        else
        {
            m_name = name;
        }
		m_collationKey = Collator.getInstance().getCollationKey(m_name);
	}

	public void add(final BrowserNode node)
	{
		m_children.add(node);
	}
	
	/**
	 * Empties the children and resets the count so the node reads as a leaf again.
	 */
	public void clear()
	{
		m_children.clear();
		m_numInstances = 0;
	}

	public BrowserNode getChild(final int index)
	{
		return m_children.get(index);
	}

	public int getIndexOfChild(final BrowserNode child)
	{
		return m_children.indexOf(child);
	}

	public int getChildCount()
	{
		return m_children.size();
	}
	
	public void setNumInstances(final long numInstances)
	{
		m_numInstances = numInstances;
	}
	
	public long getNumInstances()
	{
		return m_numInstances; 
	}

	/**
	 * Leaf state follows the instance count, not the child list, so a node with a count stays
	 * expandable before its children are added.
	 */
	public boolean isLeaf()
	{
		return m_numInstances == 0;
	}
	
	/**
	 * With both flags on, name Foo with 5 instances and key 3:7 shows as "Foo [5] (3:7)".
	 */
	public String toString()
	{
        String name = m_name;

        if (m_showCardinality)
        {
            name += " [" + m_numInstances + "]";
        }
        
        if (m_showTypeIds)
        {
            name += " (" + m_value.toString() + ")";
        }
        
		return name;
	}
	
	/**
	 * Order follows the static sort setting: key order, collated name, or instance count, where
	 * descending puts the node with more instances first.
	 */
	public int compareTo(final TypeNode typeNode)
	{
		if (m_sortByValue == SortByValue.TYPE_IDENTIFIER)
        {
			// Compares keys as raw Comparable, so both nodes must carry keys of one kind.
			return m_value.compareTo(typeNode.getValue());
        }
		else if (m_sortByValue == SortByValue.NAME)
		{
			return m_collationKey.compareTo(typeNode.getCollationKey());
		}
        else if (m_sortByValue == SortByValue.CARDINALITY_DESCENDING)
        {
            return (int) (typeNode.getNumInstances() - m_numInstances);
        }
        else
        {
            assert m_sortByValue == SortByValue.CARDINALITY_ASCENDING: m_sortByValue;
            return (int) (m_numInstances - typeNode.getNumInstances());
        }
	}

	/**
	 * Static, so the change applies to the labels of every node at once.
	 */
	public static void setShowTypeIds(boolean showTypeIds)
	{
		m_showTypeIds = showTypeIds;
	}
    
    public static void setShowCardinality(boolean showCardinality)
    {
        m_showCardinality = showCardinality;
    }
    
    /**
     * Static, so every later comparison between any two nodes uses this mode.
     */
    public static void setSortByValue(SortByValue sortByValue)
    {
        m_sortByValue = sortByValue;
    }
	
    public void action(final TreePath treePath)
    {
        m_monitor.navigateTo(m_address);
    }
    
	public Object getValue()
	{
		return m_value;
	}

	private CollationKey getCollationKey()
	{
		return m_collationKey;
	}
	
    private final Monitor m_monitor;
	private final Comparable m_value;
    private final Address m_address;
	private final ArrayList<BrowserNode> m_children;
	private final String m_name;
	private final CollationKey m_collationKey;
	
	private long m_numInstances;
    
	private static boolean m_showTypeIds = false;
    private static boolean m_showCardinality = false;
	private static SortByValue m_sortByValue = SortByValue.NAME;
}
