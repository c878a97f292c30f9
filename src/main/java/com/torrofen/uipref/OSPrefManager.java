/*
 * Keeps one registry of option beans keyed by class name and one of named window rectangles, both
 * in insertion-ordered maps. getUserOption creates an option by reflection the first time its
 * class is asked for. OSPrefStream saves both maps through the package-private getters and
 * restores them with replace. showOptionWindow builds one labelled editor per read-write property
 * of every option and holds back all setter calls until OK, so Cancel changes nothing.
 */
package com.torrofen.uipref;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Holds the user options and stored rectangles of a program, and shows them for editing.
 */
public class OSPrefManager {
	private static final OSPrefManager s_default = new OSPrefManager();

	private final Map<String, OSOption> m_options = new LinkedHashMap<String, OSOption>();
	private final Map<String, OSWindowRectangle> m_rectangles = new LinkedHashMap<String, OSWindowRectangle>();

	public static OSPrefManager getDefault() {
		return s_default;
	}

	/**
	 * @return the option registered under the class name, an instance of that class created and
	 * registered the first time it is asked for.
	 */
	public synchronized OSOption getUserOption(String className) {
		OSOption option = m_options.get(className);
		if (option == null) {
			try {
				// The class needs a no-argument constructor; an unknown class, a missing
				// constructor or one that throws all become IllegalArgumentException with the
				// class name, and a class that is not an OSOption fails the cast instead.
				option = (OSOption) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(className, e);
			}
			// Stored only after creation succeeds, so later calls return this same instance until
			// replace swaps the map.
			m_options.put(className, option);
		}
		return option;
	}

	/**
	 * @return the store of the named file in the user's home directory.
	 */
	public OSPrefStream getStream(String fileName) {
		// user.home is read at each call, so changing that property beforehand redirects the file;
		// every call builds a new store object.
		return new OSPrefStream(this, new File(System.getProperty("user.home"), fileName));
	}

	public OSWindowRectangle getRectangle(String name) {
		return m_rectangles.get(name);
	}

	public void addRectangle(String name, OSWindowRectangle rectangle) {
		m_rectangles.put(name, rectangle);
	}

	Map<String, OSOption> getOptions() {
		return m_options;
	}

	Map<String, OSWindowRectangle> getRectangles() {
		return m_rectangles;
	}

	synchronized void replace(Map<String, OSOption> options, Map<String, OSWindowRectangle> rectangles) {
		// The given maps are copied, not kept, so instances handed out earlier stop being the
		// registered ones, and an option absent from the new map is created afresh when next asked
		// for.
		m_options.clear();
		m_options.putAll(options);
		m_rectangles.clear();
		m_rectangles.putAll(rectangles);
	}

	/**
	 * A modal dialog with the properties of every registered option, each edited by the property
	 * editor of its type; expert properties only when asked for. OK calls the setters of the
	 * changed values.
	 */
	public void showOptionWindow(Frame frame, String title, boolean expert) {
		final JDialog dialog = new JDialog(frame, title, true);
		JPanel grid = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		final List<Runnable> commits = new ArrayList<Runnable>();
		for (final OSOption option : new ArrayList<OSOption>(m_options.values())) {
			BeanInfo info;
			try {
				// Stopping at OSOption leaves out properties declared by OSOption and its
				// superclasses; an option that cannot be introspected just gets no rows.
				info = Introspector.getBeanInfo(option.getClass(), OSOption.class);
			} catch (IntrospectionException e) {
				continue;
			}
			for (final PropertyDescriptor pd : info.getPropertyDescriptors()) {
				if (pd == null || pd.getReadMethod() == null || pd.getWriteMethod() == null || pd.isHidden()
						|| (pd.isExpert() && !expert))
					continue;
				final PropertyEditor editor = PropertyEditorManager.findEditor(pd.getPropertyType());
				if (editor == null)
					continue;
				final Object oldValue;
				try {
					// The value read here seeds the editor and is the baseline the OK commit
					// compares against; a getter that throws skips the property.
					oldValue = pd.getReadMethod().invoke(option);
				} catch (ReflectiveOperationException e) {
					continue;
				}
				editor.setValue(oldValue);
				final Component field;
				// A custom editor changes the editor directly, a tag list writes each selection
				// into it at once, and plain text reaches it only at OK through the commit added
				// below.
				if (editor.supportsCustomEditor()) {
					field = editor.getCustomEditor();
				} else if (editor.getTags() != null) {
					final JComboBox<String> box = new JComboBox<String>(editor.getTags());
					box.setSelectedItem(editor.getAsText());
					box.addActionListener(e -> editor.setAsText((String) box.getSelectedItem()));
					field = box;
				} else {
					final JTextField text = new JTextField(editor.getAsText(), 12);
					commits.add(() -> editor.setAsText(text.getText()));
					field = text;
				}
				// Added after any text commit of the same property, so parsed text is already in
				// the editor; the setter runs only for a non-null value unequal to the one read at
				// opening, so leaving 12 as 12 calls nothing.
				commits.add(() -> {
					Object newValue = editor.getValue();
					if (newValue != null && !newValue.equals(oldValue)) {
						try {
							pd.getWriteMethod().invoke(option, newValue);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(pd.getName(), e);
						}
					}
				});
				JLabel label = new JLabel(pd.getDisplayName());
				label.setToolTipText(pd.getShortDescription());
				c.gridx = 0;
				grid.add(label, c);
				c.gridx = 1;
				grid.add(field, c);
				c.gridy++;
			}
		}
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			for (Runnable commit : commits) {
				try {
					commit.run();
				} catch (IllegalArgumentException badText) {
					// text the editor cannot read leaves that property as it was
				}
			}
			dialog.dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(new JScrollPane(grid), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		// The dialog is modal, so this call returns only after OK or Cancel disposes it.
		dialog.setVisible(true);
	}
}
