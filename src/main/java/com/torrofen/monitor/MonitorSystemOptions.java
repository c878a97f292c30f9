/*
 * Bean of browser settings: splitter position, five Boolean display toggles, sort order and
 * decoding mode. Each setter stores the new value and then fires a property change, carrying the
 * old and new values under the matching PROP_ name, through the inherited OSOption support. Three
 * of the toggles share their names with the filter setters on Loader.
 */
package com.torrofen.monitor;

import com.torrofen.uipref.OSOption;

import java.io.Serializable;

public class MonitorSystemOptions extends OSOption implements Serializable
{
    public static final String PROP_SPLITTERPOS = "splitterPos";
    public static final String PROP_SHOWTYPEIDS = "showTypeIds";
    public static final String PROP_SHOWIDLOSTYPES = "showIDLosTypes";
    public static final String PROP_SHOWGENDTYPES = "showGeneratedTypes";
    public static final String PROP_SHOWUNALLOCTYPES = "showUnallocatedTypes";
    public static final String PROP_SHOWCARDINALITY = "showCardinality";
    public static final String PROP_SORTBYVALUE = "sortByValue";
    public static final String PROP_DECODELEVEL = "decodeLevel";
    public static final String PROP_MAXINSTANCES = "maxInstances";

    private static final long serialVersionUID = 1L;
    /**
     * Starts null, so getSplitterPos returns null until setSplitterPos stores a value.
     */
    private Integer m_splitterPos = null;
    /**
     * The toggles are boxed Booleans, all false by default; a caller that unboxes a stored null
     * gets a NullPointerException.
     */
    private Boolean m_showTypeIds = false;
    private Boolean m_showGeneratedTypes = false;
    private Boolean m_showIDLosTypes = false;
    private Boolean m_showUnallocatedTypes = false;
    private Boolean m_showCardinality = false;
    /**
     * Defaults are sorting by NAME and decoding at the MODEL level.
     */
    private SortByValue m_sortByValue = SortByValue.NAME;
    private MemoryManager.DecodingMode m_decodingLevel = MemoryManager.DecodingMode.MODEL;

    public MonitorSystemOptions()
    {
        super();
    }

    public Integer getSplitterPos()
    {
        return m_splitterPos;
    }

    public void setSplitterPos(final Integer newVal)
    {
        final Integer old = m_splitterPos;
        m_splitterPos = newVal;
        // Fired only after the field is updated, so a listener that calls the getter during the
        // event already sees newVal; every setter in this class follows the same order.
        firePropertyChange(PROP_SPLITTERPOS, old, newVal);
    }

    public Boolean getShowTypeIds()
    {
        return m_showTypeIds;
    }

    public void setShowTypeIds(final Boolean newVal)
    {
        final Boolean old = m_showTypeIds;
        m_showTypeIds = newVal;
        firePropertyChange(PROP_SHOWTYPEIDS, old, newVal);
    }

    public Boolean getShowGeneratedTypes()
    {
        return m_showGeneratedTypes;
    }
    
    public Boolean getShowIDLosTypes()
    {
        return m_showIDLosTypes;
    }

    public void setShowGeneratedTypes(final Boolean newVal)
    {
        final Boolean old = m_showGeneratedTypes;
        m_showGeneratedTypes = newVal;
        firePropertyChange(PROP_SHOWGENDTYPES, old, newVal);
    }

    public void setShowIDLosTypes(final Boolean newVal)
    {
        final Boolean old = m_showIDLosTypes;
        m_showIDLosTypes = newVal;
        firePropertyChange(PROP_SHOWIDLOSTYPES, old, newVal);
    }

    public Boolean getShowUnallocatedTypes()
    {
        return m_showUnallocatedTypes;
    }

    public void setShowUnallocatedTypes(final Boolean newVal)
    {
        final Boolean old = m_showUnallocatedTypes;
        m_showUnallocatedTypes = newVal;
        firePropertyChange(PROP_SHOWUNALLOCTYPES, old, newVal);
    }

    public Boolean getShowCardinality()
    {
        return m_showCardinality;
    }

    public void setShowCardinality(final Boolean newVal)
    {
        final Boolean old = m_showCardinality;
        m_showCardinality = newVal;
        firePropertyChange(PROP_SHOWCARDINALITY, old, newVal);
    }

    public SortByValue getSortByValue()
    {
        return m_sortByValue;
    }

    public void setSortByValue(final SortByValue newVal)
    {
        final SortByValue old = m_sortByValue;
        m_sortByValue = newVal;
        firePropertyChange(PROP_SORTBYVALUE, old, newVal);
    }

    public MemoryManager.DecodingMode getDecodingLevel()
    {
        return m_decodingLevel;
    }

    public void setDecodingLevel(final MemoryManager.DecodingMode newVal)
    {
        final MemoryManager.DecodingMode old = m_decodingLevel;
        m_decodingLevel = newVal;
        // Events use the name decodeLevel, while the accessors are named getDecodingLevel and
        // setDecodingLevel, so listeners must match on PROP_DECODELEVEL rather than on the
        // accessor name.
        firePropertyChange(PROP_DECODELEVEL, old, newVal);
    }
}
