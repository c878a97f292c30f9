/*
 * Builds and runs the shared-memory monitor window: a history browser and toolbar on top, and an
 * object browser and a viewer side by side in a split pane, all sharing one MemoryManager. User
 * options from OSPrefManager drive the view: menu items only write an option, and the option's
 * change event comes back through propertyChange, which updates both the menu selection and the
 * browser or memory manager. navigateTo remembers the current address and broadcasts it to the
 * registered listeners. Opening a file or changing the decoding replays that address.
 * attachResources must run before a Monitor is built, and main reads the stored options before
 * building it on the event thread.
 */
package com.torrofen.monitor;

import com.jgoodies.plaf.plastic.Plastic3DLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticTheme;
import com.torrofen.uipref.OSPrefManager;
import com.torrofen.utils.LocalOSFileBrowser;
import com.torrofen.utils.OSFileChooser;
import com.torrofen.utils.OSFileFilter;
import com.torrofen.utils.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main class of the shared-memory monitor: an object browser and a viewer over the file that the
 * MemoryManager has open, joined by navigation events.
 */
public class Monitor implements PropertyChangeListener {
    /**
     * Bundle name that attachResources hands to ResourceManager; every label and icon key in this
     * class is looked up there.
     */
    static final String ResourceBundleName = "com.torrofen.monitor.properties.Monitor";
    /**
     * Name of the option stream that main reads before the window exists and exit writes before
     * the process ends.
     */
    private final static String PREF_FILENAME = "Monitor.osoption";

    /**
     * Static and set only by attachResources. The constructor and every label lookup dereference
     * it, so building a Monitor before attachResources throws a NullPointerException.
     */
    private static ResourceManager m_rm;
    private final MemoryManager m_memoryManager = new MemoryManager();
    /**
     * Filled by addNavigationListener. navigateTo walks a copy of this list, never the list
     * itself.
     */
    private final ArrayList<NavigationListener> m_listeners = new ArrayList<NavigationListener>();
    private final MonitorSystemOptions m_sysOpt;
    private final MonitorGlobalOptions m_globalOpt;
    private final JFrame m_frame;
    private final JMenuBar m_menuBar;
    private final ObjectBrowser m_browser;
    private final MultiplexViewer m_viewer;
    private final JSplitPane m_split;
    private final Action m_refreshAction;
    /**
     * Index i holds the check box for flags[i] in the constructor. The same order is hard-wired
     * into the switch cases of flagValue and setFlag and the branches of propertyChange, so all
     * four must change together.
     */
    private final JCheckBoxMenuItem[] m_flagItems = new JCheckBoxMenuItem[5];
    /**
     * Kept as fields so that select can tick the item whose action command is the name of the sort
     * or decoding value an option event carries.
     */
    private final ButtonGroup m_sortGroup = new ButtonGroup();
    private final ButtonGroup m_decodingGroup = new ButtonGroup();
    /**
     * The browser view the user last chose. open reloads this view after every load, so a refresh
     * keeps the user on the same view.
     */
    private ObjectBrowser.ViewType m_view = ObjectBrowser.ViewExtent;
    /**
     * Last address passed to navigateTo, possibly null. It is replayed after open and after a
     * decoding change so the viewers show it freshly decoded.
     */
    private Address m_currentAddress;

    /**
     * Builds the window, not yet shown. attachResources must have run.
     */
    public Monitor() {
        OSPrefManager pMgr = OSPrefManager.getDefault();
        // Options are fetched by class name and cast to the expected bean type.
        m_sysOpt = (MonitorSystemOptions) pMgr.getUserOption(MonitorSystemOptions.class.getName());
        m_globalOpt = (MonitorGlobalOptions) pMgr.getUserOption(MonitorGlobalOptions.class.getName());
        m_frame = new JFrame(m_rm.getString("CAPTION_LABEL"));
        m_frame.setIconImage(m_rm.getIcon("CAPTION_ICON").getImage());
        // Closing must go through exit, which saves the splitter position and writes the options
        // before System.exit; the window listener below routes the close there.
        m_frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        m_frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        m_menuBar = new JMenuBar();
        m_frame.setJMenuBar(m_menuBar);
        // Runs after setJMenuBar because setLookAndFeel restyles m_menuBar and the content pane. A
        // null theme keeps the current Plastic theme.
        setLookAndFeel(null);

        Action openAction = action("FILE_MENU_OPEN_LABEL", "OPEN_ICON", e -> openFile());
        // Refresh reopens whatever path the memory manager holds. It stays disabled until open
        // finds that a path is set.
        m_refreshAction = action("FILE_MENU_REFRESH_LABEL", "REFRESH_ICON", e -> open(m_memoryManager.getPath()));
        m_refreshAction.setEnabled(false);
        Action printAction = action("FILE_MENU_PRINT_LABEL", "PRINT_ICON", e -> print());

        JMenu fileMenu = new JMenu(m_rm.getString("FILE_MENU_LABEL"));
        m_menuBar.add(fileMenu);
        fileMenu.add(openAction);
        fileMenu.add(m_refreshAction);
        fileMenu.add(printAction);
        fileMenu.addSeparator();
        fileMenu.add(action("FILE_MENU_EXIT_LABEL", null, e -> exit()));

        JMenu viewMenu = new JMenu(m_rm.getString("VIEW_MENU_LABEL"));
        m_menuBar.add(viewMenu);
        ButtonGroup views = new ButtonGroup();
        viewMenu.add(viewItem(views, "VIEW_EXTENT_LABEL", ObjectBrowser.ViewExtent));
        viewMenu.add(viewItem(views, "VIEW_ALLOCATOR_LABEL", ObjectBrowser.ViewAllocator));
        viewMenu.add(viewItem(views, "VIEW_TRANSACTIONS_LABEL", ObjectBrowser.ViewTransaction));
        viewMenu.addSeparator();
        // The order of this array fixes the flag indices used by m_flagItems, flagValue, setFlag
        // and propertyChange.
        String[] flags = { MonitorSystemOptions.PROP_SHOWGENDTYPES, MonitorSystemOptions.PROP_SHOWIDLOSTYPES,
                MonitorSystemOptions.PROP_SHOWUNALLOCTYPES, MonitorSystemOptions.PROP_SHOWTYPEIDS,
                MonitorSystemOptions.PROP_SHOWCARDINALITY };
        for (int i = 0; i < flags.length; i++) {
            // Effectively final copy of the loop index for the listener lambda.
            final int flag = i;
            m_flagItems[i] = new JCheckBoxMenuItem(m_rm.getString("VIEW_" + flags[i]));
            // The check box only writes the option. Its check mark and the browser are set when
            // the option's change event reaches propertyChange.
            m_flagItems[i].addActionListener(e -> setFlag(flag, m_flagItems[flag].isSelected()));
            viewMenu.add(m_flagItems[i]);
        }
        JMenu sortMenu = new JMenu(m_rm.getString("VIEW_SORT_MENU_LABEL"));
        viewMenu.add(sortMenu);
        for (final SortByValue v : SortByValue.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_rm.getString("SORT_" + v.name()));
            // The action command carries the enum name, which select matches when an option event
            // arrives.
            item.setActionCommand(v.name());
            // Like the flags, this only writes the option; the browser follows through
            // propertyChange.
            item.addActionListener(e -> m_sysOpt.setSortByValue(v));
            m_sortGroup.add(item);
            sortMenu.add(item);
        }
        JMenu decodingMenu = new JMenu(m_rm.getString("VIEW_DECODING_MENU_LABEL"));
        viewMenu.add(decodingMenu);
        for (final MemoryManager.DecodingMode m : MemoryManager.DecodingMode.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_rm.getString("DECODING_" + m.name()));
            item.setActionCommand(m.name());
            // Writing the decoding level leads through propertyChange to the memory manager and a
            // re-navigation to the current address.
            item.addActionListener(e -> m_sysOpt.setDecodingLevel(m));
            m_decodingGroup.add(item);
            decodingMenu.add(item);
        }

        JMenu optionMenu = new JMenu(m_rm.getString("OPTION_MENU_LABEL"));
        m_menuBar.add(optionMenu);
        optionMenu.add(action("OPTION_MENU_PREFS_LABEL", null, e -> OSPrefManager.getDefault()
                .showOptionWindow(m_frame, m_rm.getString("PREF_EDITOR_TITLE"), false)));

        // The toolbar shares the menu's Action objects, so enabling or disabling refresh affects
        // both places at once.
        OSToolBar toolBar = new OSToolBar(OSToolBar.HORIZONTAL);
        toolBar.setFloatable(false);
        toolBar.add(openAction);
        toolBar.add(m_refreshAction);
        toolBar.add(printAction);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new HistoryBrowser(this), BorderLayout.CENTER);
        top.add(toolBar, BorderLayout.EAST);

        m_browser = new ObjectBrowser(this);
        m_viewer = new MultiplexViewer(this);
        m_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_browser, m_viewer);
        // pack uses this 900x600 preferred size to size the window.
        m_split.setPreferredSize(new Dimension(900, 600));
        m_frame.getContentPane().add(top, BorderLayout.NORTH);
        m_frame.getContentPane().add(m_split, BorderLayout.CENTER);

        // Apply the stored view settings, then follow their changes.
        for (int i = 0; i < flags.length; i++)
            propertyChange(new PropertyChangeEvent(m_sysOpt, flags[i], null, flagValue(i)));
        // The sort and decoding values go through the same propertyChange path as the flags. The v
        // != null guard there leaves these groups unselected when an option holds null.
        propertyChange(new PropertyChangeEvent(m_sysOpt, MonitorSystemOptions.PROP_SORTBYVALUE, null, m_sysOpt.getSortByValue()));
        propertyChange(new PropertyChangeEvent(m_sysOpt, MonitorSystemOptions.PROP_DECODELEVEL, null, m_sysOpt.getDecodingLevel()));
        // Listeners are registered only after m_browser, m_viewer and m_split exist, because
        // propertyChange touches all of them.
        m_sysOpt.addPropertyChangeListener(this);
        m_globalOpt.addPropertyChangeListener(this);
        // pack lays out the split pane before the divider is set, either to the stored position or
        // to 320 pixels when none is stored.
        m_frame.pack();
        m_split.setDividerLocation(m_sysOpt.getSplitterPos() != null ? m_sysOpt.getSplitterPos() : 320);
        // Initial load of the browser with the default extent view.
        m_browser.setView(m_view);
    }

    /**
     * Wraps a listener in an AbstractAction labelled from the bundle. A null iconKey, as for Exit
     * and Preferences, leaves the action without a small icon.
     */
    private Action action(String labelKey, String iconKey, final ActionListener l) {
        Action a = new AbstractAction(m_rm.getString(labelKey)) {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) {
                l.actionPerformed(e);
            }
        };
        if (iconKey != null)
            a.putValue(Action.SMALL_ICON, m_rm.getIcon(iconKey));
        return a;
    }

    /**
     * The item starts selected when its view equals m_view. A click records the view first, so a
     * later open reloads it, then shows the wait cursor while the browser switches.
     */
    private JRadioButtonMenuItem viewItem(ButtonGroup group, String labelKey, final ObjectBrowser.ViewType view) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_rm.getString(labelKey), view == m_view);
        item.addActionListener(e -> {
            m_view = view;
            busy(true);
            m_browser.setView(view);
            busy(false);
        });
        group.add(item);
        return item;
    }

    /**
     * Maps a flag index to its option getter; 4 and any other index fall to cardinality. A null
     * result reaches propertyChange as an unchecked flag.
     */
    private Boolean flagValue(int flag) {
        switch (flag) {
        case 0: return m_sysOpt.getShowGeneratedTypes();
        case 1: return m_sysOpt.getShowIDLosTypes();
        case 2: return m_sysOpt.getShowUnallocatedTypes();
        case 3: return m_sysOpt.getShowTypeIds();
        default: return m_sysOpt.getShowCardinality();
        }
    }

    /**
     * Mirror of flagValue. Every index from 4 up writes cardinality.
     */
    private void setFlag(int flag, boolean value) {
        switch (flag) {
        case 0: m_sysOpt.setShowGeneratedTypes(value); break;
        case 1: m_sysOpt.setShowIDLosTypes(value); break;
        case 2: m_sysOpt.setShowUnallocatedTypes(value); break;
        case 3: m_sysOpt.setShowTypeIds(value); break;
        default: m_sysOpt.setShowCardinality(value);
        }
    }

    /**
     * Applies the option events: view settings go to the browser and the memory manager, the menu
     * font and theme restyle the window.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        Object v = evt.getNewValue();
        // Only Boolean.TRUE turns a flag on, so null or any other value unchecks the item and
        // hides that detail in the browser.
        boolean on = Boolean.TRUE.equals(v);
        if (name.equals(MonitorSystemOptions.PROP_SHOWGENDTYPES)) {
            m_flagItems[0].setSelected(on);
            m_browser.setShowGeneratedTypes(on);
        } else if (name.equals(MonitorSystemOptions.PROP_SHOWIDLOSTYPES)) {
            m_flagItems[1].setSelected(on);
            m_browser.setShowIDLosTypes(on);
        } else if (name.equals(MonitorSystemOptions.PROP_SHOWUNALLOCTYPES)) {
            m_flagItems[2].setSelected(on);
            m_browser.setShowUnallocatedTypes(on);
        } else if (name.equals(MonitorSystemOptions.PROP_SHOWTYPEIDS)) {
            m_flagItems[3].setSelected(on);
            m_browser.setShowTypeIds(on);
        } else if (name.equals(MonitorSystemOptions.PROP_SHOWCARDINALITY)) {
            m_flagItems[4].setSelected(on);
            m_browser.setShowCardinality(on);
        } else if (name.equals(MonitorSystemOptions.PROP_SORTBYVALUE) && v != null) {
            select(m_sortGroup, ((SortByValue) v).name());
            m_browser.setSortByValue((SortByValue) v);
        } else if (name.equals(MonitorSystemOptions.PROP_DECODELEVEL) && v != null) {
            select(m_decodingGroup, ((MemoryManager.DecodingMode) v).name());
            // The decoding mode is set on the memory manager before re-navigating, so listeners
            // decode the current address with the new mode.
            m_memoryManager.setDecoding((MemoryManager.DecodingMode) v);
            if (m_currentAddress != null)
                navigateTo(m_currentAddress);
        } else if (name.equals(MonitorSystemOptions.PROP_SPLITTERPOS) && v != null) {
            m_split.setDividerLocation((Integer) v);
        } else if (name.equals(MonitorGlobalOptions.PROP_MENUFONT)) {
            setMenuElementsFont(m_menuBar, (Font) v);
        } else if (name.equals(MonitorGlobalOptions.PROP_PLASTIC_THEME)) {
            setLookAndFeel((PlasticTheme) v);
        }
    }

    /**
     * Ticks the button whose action command equals command; the ButtonGroup clears the others.
     * When no button matches, the selection is left as it was.
     */
    private static void select(ButtonGroup group, String command) {
        for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
            AbstractButton b = e.nextElement();
            if (b.getActionCommand().equals(command))
                b.setSelected(true);
        }
    }

    /**
     * Recurses from the menu bar through its menus, their popup menus and items, so every nested
     * menu element gets the font.
     */
    private void setMenuElementsFont(MenuElement ele, Font newFont) {
        ele.getComponent().setFont(newFont);
        for (MenuElement me : ele.getSubElements())
            setMenuElementsFont(me, newFont);
    }

    /**
     * Installs the Plastic 3D look, optionally with a new theme. The content pane and the menu bar
     * are updated separately because a menu bar added by setJMenuBar sits outside the content
     * pane.
     */
    private void setLookAndFeel(PlasticTheme theme) {
        if (theme != null) PlasticLookAndFeel.setMyCurrentTheme(theme);
        try {
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        } catch (UnsupportedLookAndFeelException e1) {
        }
        //let tree rows take their height from the renderer
        UIManager.put("Tree.rowHeight", 0);
        SwingUtilities.updateComponentTreeUI(m_frame.getContentPane());
        SwingUtilities.updateComponentTreeUI(m_menuBar);
    }

    private void openFile() {
        // The chooser offers a filter for the "sm" extension, and open runs only when the user
        // approves a file.
        OSFileChooser jfc = new OSFileChooser(new LocalOSFileBrowser());
        jfc.addChoosableFileFilter(new OSFileFilter("sm", m_rm.getString("FILTER_LABEL")));
        jfc.setDialogTitle(m_rm.getString("FILE_CHOOSER_LABEL"));
        if (jfc.showOpenDialog(m_frame) == OSFileChooser.ApproveOption)
            open(new File(jfc.getFullPath()));
    }

    /**
     * Opens the shared-memory file, loads the current view again and shows the current address
     * decoded from it; a failure is shown in a dialog.
     */
    void open(File path) {
        // The wait cursor covers the load, the browser reload and the re-navigation.
        busy(true);
        try {
            m_memoryManager.open(path);
        } catch (DecodeException e) {
            // A DecodeException is shown with its own message. Any other exception still runs the
            // finally block and then propagates.
            JOptionPane.showMessageDialog(m_frame, e.getMessage(), m_rm.getString("ERROR_CAPTION_LABEL"),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // The finally block runs on success and failure alike. Refresh is enabled whenever the
            // manager holds a path, the browser reloads m_view, and the current address is
            // navigated again.
            m_refreshAction.setEnabled(m_memoryManager.getPath() != null);
            m_browser.setView(m_view);
            if (m_currentAddress != null)
                navigateTo(m_currentAddress);
            busy(false);
        }
    }

    /**
     * Writes what the viewer shows into a chosen text file.
     */
    private void print() {
        OSFileChooser jfc = new OSFileChooser(new LocalOSFileBrowser());
        jfc.setDialogTitle(m_rm.getString("PRINT_CHOOSER_LABEL"));
        // Cancelling the save dialog writes nothing.
        if (jfc.showSaveDialog(m_frame) != OSFileChooser.ApproveOption)
            return;
        // try-with-resources closes the writer after printObject. An IOException from opening the
        // file is shown in a dialog.
        try (PrintWriter w = new PrintWriter(new FileWriter(jfc.getFullPath()))) {
            m_viewer.printObject(w);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(m_frame, e.getLocalizedMessage(), m_rm.getString("ERROR_CAPTION_LABEL"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exit() {
        // The divider position is stored in the options first, so it goes out with the write
        // below.
        m_sysOpt.setSplitterPos(m_split.getDividerLocation());
        try {
            OSPrefManager.getDefault().getStream(PREF_FILENAME).writeOptions();
        } catch (IOException e) {
            // A failed write is only printed, and the process still exits with status 0.
            System.out.println(e.getLocalizedMessage());
        }
        System.exit(0);
    }

    public MemoryManager getMemoryManager() {
        return m_memoryManager;
    }

    public void addNavigationListener(NavigationListener l) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        m_listeners.add(l);
    }

    /**
     * Sends a NavigationEvent for the address, which may be null, to every listener.
     */
    public void navigateTo(Address address) {
        // The address is stored before firing, so a listener that reads state back through this
        // Monitor sees the new address.
        m_currentAddress = address;
        NavigationEvent event = new NavigationEvent(this, address);
        // Iterating a copy lets a listener add or remove listeners during dispatch without a
        // ConcurrentModificationException on m_listeners.
        for (NavigationListener l : new ArrayList<NavigationListener>(m_listeners))
            l.navigateTo(event);
    }

    public void busy(boolean busy) {
        m_frame.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * Must run before any Monitor is built or getResourceManager is used; main calls it first.
     */
    static void attachResources() {
        m_rm = new ResourceManager(ResourceBundleName);
    }

    /**
     * Returns null until attachResources has run.
     */
    public static ResourceManager getResourceManager() {
        return m_rm;
    }

    /**
     * Accepts no argument or the path of a shared-memory file to open; anything else exits with
     * status 1.
     */
    public static void main(String[] args) {
        attachResources();
        // Checked after attachResources and before any window exists, so an extra argument ends
        // the process before the UI starts.
        if (args.length > 1) {
            System.out.println("Usage: monitor [<shared memory file>]");
            System.exit(1);
        }
        try {
            // Options are read before the window is built so the constructor sees the stored
            // values. A failed read is ignored, and the window is built with whatever
            // OSPrefManager then holds.
            OSPrefManager.getDefault().getStream(PREF_FILENAME).readOptions();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
        final File path = args.length == 1 ? new File(args[0]) : null;
        // The window is built and shown on the event dispatch thread. The file opens only after
        // setVisible, so an error dialog has a visible parent.
        SwingUtilities.invokeLater(() -> {
            Monitor monitor = new Monitor();
            monitor.m_frame.setVisible(true);
            if (path != null)
                monitor.open(path);
        });
    }
}
