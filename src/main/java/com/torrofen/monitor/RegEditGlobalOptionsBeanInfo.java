package com.torrofen.monitor;

import com.torrofen.utils.ResourceManager;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes RegEditGlobalOptions to bean tools such as the options window. Display names and
 * descriptions come from the same resource bundle as RegEdit.
 */
public class RegEditGlobalOptionsBeanInfo extends SimpleBeanInfo {
    private static final PropertyDescriptor[] properties;
    /**
     * These indices are array slots and must stay within 0 to 2, matching the array size below.
     */
    private final static int PROPERTY_treeFont = 0;
    private final static int PROPERTY_menuFont = 1;
    private final static int PROPERTY_plasticTheme = 2;
    private final static ResourceManager m_rm = 
    	new ResourceManager(RegEdit.ResourceBundleName);
    static {
        properties = new PropertyDescriptor[3]; 
        try{
            // The property name and the getter and setter names must match RegEditGlobalOptions
            // exactly. Otherwise PropertyDescriptor throws IntrospectionException.
            properties[PROPERTY_treeFont] = new PropertyDescriptor("treeFont", RegEditGlobalOptions.class, "getTreeFont", "setTreeFont");
            properties[PROPERTY_treeFont].setDisplayName(m_rm.getString("TREE_FONT_PROPNAME"));
            properties[PROPERTY_treeFont].setShortDescription(m_rm.getString("TREE_FONT_PROPDESC"));
            properties[PROPERTY_menuFont] = new PropertyDescriptor("menuFont", RegEditGlobalOptions.class, "getMenuFont", "setMenuFont");
            properties[PROPERTY_menuFont].setDisplayName(m_rm.getString("MENU_FONT_PROPNAME"));
            properties[PROPERTY_menuFont].setShortDescription(m_rm.getString("MENU_FONT_PROPDESC"));
            properties[PROPERTY_plasticTheme] = new PropertyDescriptor("plasticTheme", RegEditGlobalOptions.class, "getPlasticTheme", "setPlasticTheme");
            properties[PROPERTY_plasticTheme].setDisplayName(m_rm.getString("PLASTIC_THEME_PROPNAME"));
            properties[PROPERTY_plasticTheme].setShortDescription(m_rm.getString("PLASTIC_THEME_PROPDESC"));
            // Marks the theme as an expert property, which tools may hide in a basic view.
            properties[PROPERTY_plasticTheme].setExpert(true);
        }
        catch( IntrospectionException e) {
        }
        
    }
    //default index
    private final static int defaultPropertyIndex = -1;
    /**
     * -1 means no default event, since no event sets are described.
     */
    private final static int defaultEventIndex = -1;
    
    //bean descriptor
    private final static BeanDescriptor beanDescriptor = new BeanDescriptor( com.torrofen.monitor.RegEditGlobalOptions.class , null /* customizer class */ );

    /*
     * Gets the bean's <code>BeanDescriptor</code>s.
     *
     * @return BeanDescriptor describing the editable
     * properties of this bean.  May return null if the
     * information should be obtained by automatic analysis.
     */
    public BeanDescriptor getBeanDescriptor() {
        return beanDescriptor;
    }

    /*
     * Gets the bean's <code>PropertyDescriptor</code>s.
     *
     * @return An array of PropertyDescriptors describing the editable
     * properties supported by this bean.  May return null if the
     * information should be obtained by automatic analysis.
     * <p>
     * If a property is indexed, then its entry in the result array will
     * belong to the IndexedPropertyDescriptor subclass of PropertyDescriptor.
     * A client of getPropertyDescriptors can use "instanceof" to check
     * if a given PropertyDescriptor is an IndexedPropertyDescriptor.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        return properties;
    }

    /*
     * Gets the bean's <code>EventSetDescriptor</code>s.
     *
     * @return  An array of EventSetDescriptors describing the kinds of 
     * events fired by this bean.  May return null if the information
     * should be obtained by automatic analysis.
     */
    public EventSetDescriptor[] getEventSetDescriptors() {
        return null;
    }
    
    /*
     * Gets the bean's <code>MethodDescriptor</code>s.
     *
     * @return  An array of MethodDescriptors describing the methods 
     * implemented by this bean.  May return null if the information
     * should be obtained by automatic analysis.
     */
    public MethodDescriptor[] getMethodDescriptors() {
         return null;
    }

    /*
     * A bean may have a "default" property that is the property that will
     * mostly commonly be initially chosen for update by human's who are 
     * customizing the bean.
     * @return  Index of default property in the PropertyDescriptor array
     * 		returned by getPropertyDescriptors.
     * <P>	Returns -1 if there is no default property.
     */
    public int getDefaultPropertyIndex() {
        return defaultPropertyIndex;
    }

    /*
     * A bean may have a "default" event that is the event that will
     * mostly commonly be used by human's when using the bean. 
     * @return Index of default event in the EventSetDescriptor array
     *		returned by getEventSetDescriptors.
     * <P>	Returns -1 if there is no default event.
     */
    public int getDefaultEventIndex() {
        return defaultEventIndex;
    }
}
