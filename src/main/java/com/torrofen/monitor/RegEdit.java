/*
 * Shows a registry file as a Swing tree and lets the user add, edit and delete keys and values
 * from a context menu. main reads an optional -p directory, loads the static ResourceManager and
 * builds the editor on DSERegistry.sm in that directory; the constructor reads m_rm right away, so
 * attachResources must run first. The constructor loads saved preferences, builds the menus, the
 * tree bound to a RegistryModel over the shared RegistryManager and the popup items, shows the
 * frame, then opens the initial file. Registering for global option changes last replays the saved
 * fonts and theme, and preferences are written on close.
 */
package com.torrofen.monitor;

import com.jgoodies.plaf.plastic.Plastic3DLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticTheme;
import com.torrofen.uipref.OSPrefManager;
import com.torrofen.uipref.OSWindowRectangle;
import com.torrofen.utils.LocalOSFileBrowser;
import com.torrofen.utils.OSFileChooser;
import com.torrofen.utils.OSFileFilter;
import com.torrofen.utils.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Main class for SwReg Registry Editor
 */
public class RegEdit implements PropertyChangeListener {
    /**
     * Also read by RegEditGlobalOptionsBeanInfo, so both classes take their labels from the same
     * bundle.
     */
    static final String ResourceBundleName = "com.torrofen.monitor.properties.RegEdit"; 
    private final static String PREF_FILENAME = "RegEdit.osoption";
    private final static String SCROLLPANE_NAME = "regScrollPane";
    /**
     * loadPreferences casts whatever option the preference manager holds under this name to
     * RegEditGlobalOptions.
     */
    final static String PREF_GLOBAL_OPTIONNAME = RegEdit.class.getName() + "GlobalOptions";

    private JFrame m_frame;
    private JMenuBar m_menuBar;
    /**
     * Static and set only by attachResources; any constructor call before that fails on the first
     * getString.
     */
    private static ResourceManager m_rm;
    private RegistryManager m_registryManager = new RegistryManager();
    private RegistryModel m_model;
    private JTree m_jtree;
    private JPopupMenu m_popup;
    private JMenuItem m_addKeyItem;
    private JMenuItem m_addValueItem;
    private JMenuItem m_editValueItem;
    private JMenuItem m_delKeyItem;
    private JMenuItem m_delValueItem;
    private JMenuItem m_refreshItem;
    private RegEditGlobalOptions m_globalOpt;
    private JScrollPane m_sp;
    /**
     * Holds the label the tree renderer returned last, so propertyChange can put the tree font on
     * it as well as on the tree.
     */
    private JLabel m_cellRendererComponent;
    
    public RegEdit() {
        this(null);
    }
    
    public RegEdit(final File xmlPath) {
        // Puts this 12 point plain font on every Font entry of the look and feel installed at this
        // moment, as a user default, so the look and feel installed below keeps it. Non-font
        // entries are left as they are.
        Font vmcFont = new Font(null, Font.PLAIN, 12); //make very compact UI
        UIDefaults lafDefaults = UIManager.getLookAndFeelDefaults(); 
        Enumeration<Object> e = lafDefaults.keys();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (lafDefaults.get(o) instanceof Font) {
                UIManager.put(o, vmcFont);
            }
        }
        // Must run before the frame is built, because m_globalOpt and the saved scroll pane
        // rectangle read further down come from the options loaded here.
        loadPreferences();
        m_frame = new JFrame(m_rm.getString ("CAPTION_LABEL"));
        m_frame.setIconImage(m_rm.getIcon("CAPTION_ICON").getImage());
        // Closing the window saves and disposes; the dispose then leads to windowClosed, which
        // saves again and ends the JVM.
        m_frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                savePreferences();
                e.getWindow().dispose();
            }
            public void windowClosed(WindowEvent e) {
            	savePreferences();
                System.exit(0);
            }
        });
        
        m_menuBar = new JMenuBar();
        m_frame.setJMenuBar(m_menuBar);
        // A null theme keeps the current Plastic theme; m_popup is still null here, so only the
        // content pane and menu bar are refreshed.
        setLookAndFeel(null);
        //File menu
        JMenu fileMenu = new JMenu(m_rm.getString ("FILE_MENU_LABEL"));
        m_menuBar.add(fileMenu);
        
        JMenuItem openItem = new JMenuItem(m_rm.getString ("FILE_MENU_OPEN_LABEL"));
        fileMenu.add(openItem);
        openItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openRegistry();
            }
        });

        // Reopens whatever path the manager opened last; if decoding fails the enable step is
        // skipped, so Refresh stays disabled until an open succeeds.
        m_refreshItem = new JMenuItem(m_rm.getString ("FILE_MENU_REFRESH_LABEL"));
        fileMenu.add(m_refreshItem);
        m_refreshItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                	m_refreshItem.setEnabled(false);
                    m_registryManager.open(m_registryManager.getPath());
                    m_jtree.setRootVisible(true);
                    m_refreshItem.setEnabled(true);
                }
                catch (DecodeException e1) {
                	openError (e1.getMessage());
                }
            }
        });
        // Nothing is open yet, so there is no path to refresh.
        m_refreshItem.setEnabled(false);
        
        fileMenu.addSeparator();
        
        JMenuItem closeItem = new JMenuItem(m_rm.getString ("FILE_MENU_CLOSE_LABEL"));
        fileMenu.add(closeItem);
        closeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                savePreferences();
                System.exit(0);
            }
        });
        
        JMenu optionMenu = new JMenu(m_rm.getString ("OPTION_MENU_LABEL"));
        m_menuBar.add(optionMenu);
        
        JMenuItem prefsItem = new JMenuItem(m_rm.getString ("OPTION_MENU_PREFS_LABEL"));
        optionMenu.add(prefsItem);
        prefsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                OSPrefManager.getDefault().showOptionWindow(m_frame, m_rm.getString ("PREF_EDITOR_TITLE"), false);
            }
        });
        
        //jtree
        m_cellRendererComponent = new JLabel();
        m_jtree = new JTree();
        m_model = new RegistryModel(m_jtree, m_registryManager);
        m_jtree.setModel(m_model);
        // The root stays hidden until an open succeeds, and openError hides it again.
        m_jtree.setRootVisible(false);
        m_jtree.setShowsRootHandles(true);
        m_jtree.putClientProperty("JTree.lineStyle", "Angled");
        m_jtree.setCellRenderer(new DefaultTreeCellRenderer() {
	        private static final long serialVersionUID = 1L;
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                    boolean expanded, boolean leaf, int row, boolean hasFocus) {
                    // Perform default behavior.
	            	Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                    
                    // If cell is rendered as a JLabel, we try to get more specific about it.
                    if (c instanceof JLabel) {
                    	// Kept in the field so a later tree font change can reach the renderer
                    	// label.
                    	m_cellRendererComponent = (JLabel) c;
                        RegistryNode n = (RegistryNode) value;
                        // A key with no children would get the leaf icon by default; the
                        // closed-folder icon keeps it visibly a key.
                        if (n.isLeaf() && n instanceof RegistryKeyNode) {
                            // empty keys still get the folder icon
                        	m_cellRendererComponent.setIcon(super.getClosedIcon());
                        }
                        
                    }
                    
                    return m_cellRendererComponent;
            }
        });
        
        // Only a double-click on a value node that is already selected opens the value editor;
        // clicks on keys or empty space do nothing here.
        MouseAdapter treeClickAdapter = new MouseAdapter () {
            public void mouseClicked(MouseEvent e) { 
                TreePath path = m_jtree.getPathForLocation(e.getX(), e.getY());
                if (path == null)
                    return;
                if (e.getClickCount() == 2) {
                    //start edit if double clicked
                    if(m_jtree.isPathSelected(path) 
                        && path.getLastPathComponent() instanceof RegistryValueNode) {
                        //always edit if double-clicking on valuenode
                        m_model.editValue(path);
                    }
                }
            }};
        m_jtree.addMouseListener(treeClickAdapter);
        m_sp = new JScrollPane(m_jtree);
        OSWindowRectangle rect = OSPrefManager.getDefault().getRectangle(SCROLLPANE_NAME);
        // Restores the scroll pane size saved by savePreferences, or 400 x 400 when no rectangle
        // has been stored.
        final Dimension dim = rect == null? new Dimension (400,400) : rect.getSize();
        m_sp.setPreferredSize( dim);
        m_frame.getContentPane().add(m_sp, BorderLayout.CENTER);
        m_popup = new JPopupMenu();
        m_jtree.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                // A right-button press with no modifier keys first selects the row under the
                // pointer, so the popup acts on the clicked row, not on the previous selection.
                if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
                    int x = e.getX();
                    int y = e.getY();
                    TreePath path = m_jtree.getPathForLocation(x, y);
                    if (path != null) 
                        m_jtree.setSelectionPath(path);
                }
                // The popup trigger is tested on press, click and release because platforms differ
                // in which mouse event carries it.
                if (e.isPopupTrigger())
                    postPopup(e.getPoint());
            }
            public void mouseClicked(MouseEvent e){
                if (e.isPopupTrigger())
                    postPopup(e.getPoint());
            }
            public void mouseReleased(MouseEvent e){
                if (e.isPopupTrigger())
                    postPopup(e.getPoint());
            }
        });
        
        // These items are built once and reused; postPopup adds the ones that fit the selected
        // node, and each acts on the selection path at the moment it is chosen.
        m_addKeyItem = new JMenuItem(m_rm.getString ("ADDKEY_LABEL"));
        m_addKeyItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_model.addKey(m_jtree.getSelectionPath());
            }});
        m_addValueItem = new JMenuItem(m_rm.getString ("ADDVALUE_LABEL"));
        m_addValueItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_model.addValue(m_jtree.getSelectionPath());
            }});
        m_editValueItem = new JMenuItem(m_rm.getString ("EDITVALUE_LABEL"));
        m_editValueItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_model.editValue(m_jtree.getSelectionPath());
            }});
        
        m_delKeyItem = new JMenuItem(m_rm.getString ("DELKEY_LABEL"));
        m_delKeyItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_model.deleteKey(m_jtree.getSelectionPath());
            }});
        m_delValueItem = new JMenuItem(m_rm.getString ("DELVALUE_LABEL"));
        m_delValueItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_model.deleteValue(m_jtree.getSelectionPath());
            }});
        m_frame.pack();
        m_frame.setVisible(true);
        
        //needed to open an initial file at startup
        Runnable openTask = new Runnable () {
            public void run() {  
                if( xmlPath != null) {
                    try {
                        m_registryManager.open (xmlPath);
                        m_jtree.setRootVisible(true);
                        m_refreshItem.setEnabled(true);
                    }
                    catch (DecodeException e2) {
                        openError(e2.getMessage());
                    }
                }
            }
        };
        try {
            SwingUtilities.invokeAndWait(openTask);
        }
        catch (InvocationTargetException e1) {
        }
        catch (InterruptedException e1) {
        }
        // Registering replays the tree font, menu font and theme at once, so it has to follow the
        // creation of the tree, menu bar and popup items that propertyChange touches.
        m_globalOpt.addPropertyChangeListener(this); //activate options settings
    }
    
    /**
     * Refresh is disabled while a file loads and re-enabled only if the open succeeds; a
     * DecodeException leaves it disabled and shows the error dialog.
     */
    private void openRegistry() { 
        OSFileChooser jfc = new OSFileChooser(new LocalOSFileBrowser());
        jfc.addChoosableFileFilter(new OSFileFilter("sm", m_rm.getString ("FILTER_LABEL")));
        jfc.setDialogTitle(m_rm.getString ("FILE_CHOOSER_LABEL"));
        if (jfc.showOpenDialog(m_frame) == OSFileChooser.ApproveOption) {
            try {
                File f = new File(jfc.getFullPath());
                m_refreshItem.setEnabled(false);
                m_registryManager.open(f);
                m_refreshItem.setEnabled(true);
                m_jtree.setRootVisible(true);
            }
            catch (DecodeException e) {
            	openError (e.getMessage());
            }
        }
    }
    
    /**
     * The argument is used as a resource key, not shown as text; the localized pattern gets the
     * manager's current path as {0}, so a pattern "Cannot read {0}" with path /reg/DSERegistry.sm
     * shows "Cannot read /reg/DSERegistry.sm".
     */
    private void openError(String msgKey) {
        m_jtree.setRootVisible(false);
        Object [] args = {
            m_registryManager.getPath()
        };
        String pattern = m_rm.getString (msgKey);
        JOptionPane.showMessageDialog(m_frame, MessageFormat.format(pattern, args)
                , m_rm.getString ("ERROR_CAPTION_LABEL"), JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Prints the usage text and ends the JVM with status 1.
     */
    static void dieUsage() {
        System.out.println("Usage: swregedit [-p <path>]");
        System.out.println(" -p    Directory of registry");
        System.exit(1); //exit
    }

    /**
     * Accepts no arguments or exactly "-p <dir>": [] opens from ".", ["-p", "/reg"] opens from
     * "/reg", while ["-p"] or ["/reg"] end in dieUsage.
     */
    public static void main(String[] args) {
        //Process command-line args
        attachResources();
        String pathname = ".";
        int pos = 0;
        if (args.length > pos && args[pos].equals("-p")) {
            pos++; //consume "-p"
            if (args.length <= pos) dieUsage(); // premature end
            pathname = args[pos++];
        }
        if (args.length > pos) dieUsage(); // extra args on the end

        // The file name is fixed; only its directory comes from the command line.
        File regFile = new File(pathname + File.separator + "DSERegistry.sm");
        // When the file is missing, Yes still passes that path to the constructor to open, and No
        // starts with nothing open and Refresh disabled.
        if(!regFile.exists()) {
            //Warn if not found
            if (JOptionPane.showConfirmDialog (null, 
            		MessageFormat.format (m_rm.getString ("WARNING_FILE_NOEXIST"), pathname),
            		m_rm.getString ("WARNING_CAPTION_LABEL"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) 
            	new RegEdit(regFile);
            else
            	new RegEdit();
        }
        else {
        	new RegEdit(regFile);
        }
    }

    static void attachResources() {
        m_rm = new ResourceManager(ResourceBundleName);
    }
    
    public static ResourceManager getResourceManager() {
    	return m_rm;
    }
    
    public RegistryManager getRegistryManager() {
    	return m_registryManager;
    }
    
    /**
     * Read failures are ignored, so the manager keeps whatever options it had before this call.
     */
    private void loadPreferences() {
    	OSPrefManager pMgr = OSPrefManager.getDefault();
    	try {
    		pMgr.getStream(PREF_FILENAME).readOptions();
    	} catch (IOException e1) {
    	} catch (InterruptedException e1) {
        }
    	m_globalOpt = (RegEditGlobalOptions) pMgr.getUserOption(PREF_GLOBAL_OPTIONNAME);
    }
    
    /**
     * Stores the scroll pane's current bounds under SCROLLPANE_NAME so the next start restores its
     * size, then writes all options; write failures are only printed.
     */
    private void savePreferences() {
    	OSPrefManager pMgr = OSPrefManager.getDefault();
    	OSWindowRectangle sprect = new OSWindowRectangle();
    	sprect.setBounds(m_sp.getBounds());
    	pMgr.addRectangle(SCROLLPANE_NAME, sprect);
    	try {
    		pMgr.getStream(PREF_FILENAME).writeOptions();
    	} catch (IOException e1) {
    		System.out.println (e1.getLocalizedMessage());
    		e1.printStackTrace();
    	}
    }

    /**
     * Walks the menu tree depth-first, from menu bar to menus to their popup menus to items,
     * setting the font on each element's component.
     */
    private void setMenuElementsFont(MenuElement ele, Font newFont) {
    	ele.getComponent().setFont(newFont);
    	MenuElement[] subs = ele.getSubElements();
    	if (subs != null) {
    		for (MenuElement me : subs)
    			setMenuElementsFont(me, newFont);
    	}
    }
    
	/**
	 * The first two properties are exclusive; the theme is tested separately and reinstalls the
	 * look and feel through setLookAndFeel.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(RegEditGlobalOptions.PROP_MENUFONT)) {
			// Only elements reachable from the menu bar are changed, so the tree's context menu
			// items keep their font.
			setMenuElementsFont(m_frame.getJMenuBar(), (Font)evt.getNewValue());
		} else if (evt.getPropertyName().equals(RegEditGlobalOptions.PROP_TREEFONT)) {
			m_cellRendererComponent.setFont((Font)evt.getNewValue());
			m_jtree.setFont((Font)evt.getNewValue());
		}
		if (evt.getPropertyName().equals(RegEditGlobalOptions.PROP_PLASTIC_THEME)) {
			final PlasticTheme theme = (PlasticTheme)evt.getNewValue();
			setLookAndFeel(theme);
		}
	}
	
	/**
	 * UnsupportedLookAndFeelException is ignored and the previous look and feel stays. The menu
	 * bar and the popup menu's items are refreshed on their own because they are not inside the
	 * content pane.
	 */
	private void setLookAndFeel(PlasticTheme theme) {
		// Installing a new Plastic3DLookAndFeel picks up the theme set here.
		if (theme != null) PlasticLookAndFeel.setMyCurrentTheme(theme);
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		} catch (UnsupportedLookAndFeelException e1) {
		}
		//let tree rows take their height from the renderer
		UIManager.put("Tree.rowHeight", 0);
		// Existing components keep their old UI delegates until refreshed, so each part is updated
		// after the switch.
		SwingUtilities.updateComponentTreeUI(m_frame.getContentPane());
		if (m_menuBar != null) SwingUtilities.updateComponentTreeUI(m_menuBar);
		if (m_popup != null)
			for (JComponent c : new JComponent[] { m_popup, m_addKeyItem, m_addValueItem, m_editValueItem,
					m_delKeyItem, m_delValueItem })
				SwingUtilities.updateComponentTreeUI(c);
	}
    
    /**
     * Without a selection no popup appears; the root is tested before the node types, so it is
     * offered only Add Key, a key gets add key, add value and delete key, and a value gets edit
     * and delete.
     */
    private void postPopup(Point point) {
        TreePath path = m_jtree.getSelectionPath();
        if (path == null)
            return; //dont show popup
        RegistryNode n = (RegistryNode) path.getLastPathComponent();
        // Clears the items of the last showing so entries do not pile up between nodes.
        m_popup.removeAll();
        if (n == m_model.getRoot()) {
            m_popup.add(m_addKeyItem);
        }
        else if (n instanceof RegistryKeyNode) {
            m_popup.add(m_addKeyItem);
            m_popup.add(m_addValueItem);
            m_popup.add(m_delKeyItem);
        }
        else if (n instanceof RegistryValueNode) {
            m_popup.add(m_editValueItem);
            m_popup.add(m_delValueItem);
        }
        m_popup.show(m_jtree, point.x, point.y);
    }
}
