/*
 * Describes MonitorGlobalOptions to JavaBeans introspection as four properties, with display names
 * and descriptions read from the monitor's resource manager, and with no event sets, method
 * descriptors or defaults. The descriptor table is filled once, in the static initializer, after
 * resources are attached. Every getter returns shared static state.
 */
package com.torrofen.monitor;

import com.torrofen.utils.ResourceManager;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class MonitorGlobalOptionsBeanInfo extends SimpleBeanInfo
{
    /**
     * The null second argument means no customizer class is tied to the bean.
     */
    private static final BeanDescriptor _BEAN_DESCRIPTOR = new BeanDescriptor(MonitorGlobalOptions.class, null);

    /**
     * Fixed slots in properties; getPropertyDescriptors hands them out in this order: viewer font,
     * menu font, history depth, theme.
     */
    private static final int PROPERTY_viewerFont = 0;
    private static final int PROPERTY_menuFont = 1;
    private static final int PROPERTY_historyDepth = 2;
    private static final int PROPERTY_plasticTheme = 3;

    private static final PropertyDescriptor[] properties = new PropertyDescriptor[4];
    /**
     * Returning null for these lets the Introspector fall back to its own reflective analysis of
     * events and methods.
     */
    private static final EventSetDescriptor[] eventSets = null;
    private static final MethodDescriptor[] methods = null;
    /**
     * -1 declares no default property and no default event.
     */
    private static final int defaultPropertyIndex = -1;
    private static final int defaultEventIndex = -1;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        return _BEAN_DESCRIPTOR;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Returns the static array itself, not a copy, so a caller that changes it changes what
        // every later caller sees.
        return properties;
    }

    @Override
    public EventSetDescriptor[] getEventSetDescriptors()
    {
        return eventSets;

    }

    @Override
    public MethodDescriptor[] getMethodDescriptors()
    {
        return methods;
    }

    @Override
    public int getDefaultPropertyIndex()
    {
        return defaultPropertyIndex;
    }

    @Override
    public int getDefaultEventIndex()
    {
        return defaultEventIndex;
    }

    static
    {
        // An IntrospectionException is caught with no action, and any slot not yet filled stays
        // null in the returned array.
        try
        {

            // Attached before the lookups below, which read every display name and description
            // through the returned manager.
            Monitor.attachResources();
            ResourceManager rm = Monitor.getResourceManager();

            // Each PropertyDescriptor looks up its getter and setter by name through reflection
            // and throws IntrospectionException if either cannot be found.
            properties[PROPERTY_viewerFont] = new PropertyDescriptor("viewerFont", MonitorGlobalOptions.class, "getViewerFont", "setViewerFont");
            properties[PROPERTY_viewerFont].setDisplayName(rm.getString("VIEWER_FONT_PROPNAME"));
            properties[PROPERTY_viewerFont].setShortDescription(rm.getString("VIEWER_FONT_PROPDESC"));
            properties[PROPERTY_menuFont] = new PropertyDescriptor("menuFont", MonitorGlobalOptions.class, "getMenuFont", "setMenuFont");
            properties[PROPERTY_menuFont].setDisplayName(rm.getString("MENU_FONT_PROPNAME"));
            properties[PROPERTY_menuFont].setShortDescription(rm.getString("MENU_FONT_PROPDESC"));
            properties[PROPERTY_historyDepth] = new PropertyDescriptor("historyDepth", MonitorGlobalOptions.class, "getHistoryDepth", "setHistoryDepth");
            properties[PROPERTY_historyDepth].setDisplayName(rm.getString("HISTORY_DEPTH_PROPNAME"));
            properties[PROPERTY_historyDepth].setShortDescription(rm.getString("HISTORY_DEPTH_PROPDESC"));
            properties[PROPERTY_plasticTheme] = new PropertyDescriptor("plasticTheme", MonitorGlobalOptions.class, "getPlasticTheme", "setPlasticTheme");
            properties[PROPERTY_plasticTheme].setDisplayName(rm.getString("PLASTIC_THEME_PROPNAME"));
            properties[PROPERTY_plasticTheme].setShortDescription(rm.getString("PLASTIC_THEME_PROPDESC"));
            // Flags the theme as an expert property, which property editors may keep out of a
            // simple view.
            properties[PROPERTY_plasticTheme].setExpert(true);
        }
        catch (IntrospectionException e)
        {
        }
    }
}
