/*
 * Loads a registry XML file into a DOM document and announces the root element to listeners
 * through a property change event. Edits change the DOM, then write the whole document back to the
 * same path. When the write fails, each edit's undo runs, so the DOM does not keep a change the
 * file lacks, and a DecodeException goes to the caller.
 */
package com.torrofen.monitor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The registry file: XML of nested &lt;key name="..."&gt; elements holding &lt;value name="..."&gt;
 * elements whose text is the value. Every change is written to the file at once. The messages of
 * its DecodeExceptions are keys of the RegEdit resource bundle.
 */
public class RegistryManager {
	/**
	 * Element and attribute names, shared with the node classes that read the DOM.
	 */
	static final String KEY = "key";
	static final String VALUE = "value";
	static final String NAME = "name";
	/**
	 * Fired with the new root element when a registry is opened, and with null when an open fails.
	 */
	static final String PROP_REGISTRY = "registry";

	private final PropertyChangeSupport m_props = new PropertyChangeSupport(this);
	private File m_path;
	private Document m_document;

	/**
	 * Reads the registry at path. A file that does not exist opens as an empty registry, written
	 * there at the first change.
	 * @throws DecodeException with key ERROR_MALFORMED_REGISTRY when the file is no registry.
	 */
	public void open(File path) throws DecodeException {
		// The path is stored before parsing, so a failed open still names the file; RegistryModel
		// formats that path into its error messages.
		m_path = path;
		// The old root is captured before m_document is cleared, so the event carries the old root
		// as its old value.
		Element old = getRoot();
		// Cleared first, so any failure below leaves no registry open and getRoot yields null in
		// the finally block.
		m_document = null;
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			if (path.exists()) {
				document = factory.newDocumentBuilder().parse(path);
				if (!document.getDocumentElement().getTagName().equals(KEY))
					throw new DecodeException("ERROR_MALFORMED_REGISTRY");
				trim(document.getDocumentElement());
			} else {
				document = factory.newDocumentBuilder().newDocument();
				Element root = document.createElement(KEY);
				// A missing file starts as one root key named "Registry". Nothing is written until
				// the first edit calls save.
				root.setAttribute(NAME, "Registry");
				document.appendChild(root);
			}
			m_document = document;
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new DecodeException("ERROR_MALFORMED_REGISTRY", e);
		} finally {
			// Fires on success and on failure alike. After a failed open the new value is null,
			// which RegistryModel turns into an empty tree.
			m_props.firePropertyChange(PROP_REGISTRY, old, getRoot());
		}
	}

	/**
	 * Drops the white space between the elements of a key, which save indents anew.
	 */
	private static void trim(Element key) {
		// next is read before a possible removeChild, because a removed node no longer links to
		// its sibling. Only key elements are recursed into, so the text of value elements is kept
		// as it is.
		for (Node n = key.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty())
				key.removeChild(n);
			else if (n instanceof Element && ((Element) n).getTagName().equals(KEY))
				trim((Element) n);
		}
	}

	/**
	 * @return the file last asked for by open, even when that open failed.
	 */
	public File getPath() {
		return m_path;
	}

	/**
	 * @return the root key, or null when no registry is open.
	 */
	Element getRoot() {
		return m_document == null ? null : m_document.getDocumentElement();
	}

	Element addKey(Element parent, String name) throws DecodeException {
		return add(parent, KEY, name, null);
	}

	Element addValue(Element key, String name, String value) throws DecodeException {
		return add(key, VALUE, name, value);
	}

	void setValue(Element value, String text) throws DecodeException {
		String old = value.getTextContent();
		value.setTextContent(text);
		// The undo restores the previous text if the write fails.
		save(() -> value.setTextContent(old));
	}

	void remove(Element element) throws DecodeException {
		Node parent = element.getParentNode();
		// The next sibling is remembered so the undo puts the element back at its old place. With
		// a null next, insertBefore appends it at the end, which was also its old place.
		Node next = element.getNextSibling();
		parent.removeChild(element);
		save(() -> parent.insertBefore(element, next));
	}

	private Element add(Element parent, String tag, String name, String text) throws DecodeException {
		// The new element is appended last under the parent. Names are not checked, so siblings
		// may share a name.
		Element e = parent.getOwnerDocument().createElement(tag);
		e.setAttribute(NAME, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		// The undo detaches the new element again if the write fails.
		save(() -> parent.removeChild(e));
		return e;
	}

	/**
	 * Writes the open registry; when no registry is open or the write fails, undo takes the change
	 * back.
	 */
	private void save(Runnable undo) throws DecodeException {
		try {
			// With no registry open, the same undo and ERROR_WRITE_REGISTRY path as a failed write
			// is taken.
			if (m_document == null)
				throw new TransformerException("no registry is open");
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Indentation is added on every write; trim strips it again at load, so the whitespace
			// does not pile up across sessions.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(m_document), new StreamResult(m_path));
		} catch (TransformerException e) {
			undo.run();
			throw new DecodeException("ERROR_WRITE_REGISTRY", e);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		m_props.addPropertyChangeListener(listener);
	}
}
