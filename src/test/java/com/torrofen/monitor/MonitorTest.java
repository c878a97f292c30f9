/*
 * Writes one image before any test and runs the monitor's jobs against it: the object browser's
 * tree views, the object, role and hex viewers, address history and decode errors. Every test
 * shares the same Monitor and MemoryManager, so tests needing an altered image open a patched copy
 * with a second MemoryManager. Tests that change options of the default preference manager set
 * them back in finally blocks, because those options stay shared by the later tests.
 */
package com.torrofen.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrofen.monitor.types.TkLong;
import com.torrofen.uipref.OSPrefManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.ImageWriter;

/**
 * The monitor's jobs on an image written by the server stand-in: 1500 employees, 4 departments,
 * 3 sensors, no archives, 10 events, two active transactions.
 */
public class MonitorTest {
	/**
	 * A class rule, so the folder and the image written in open last for all tests instead of
	 * being dropped after the first.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File image;
	static Monitor monitor;
	static MemoryManager mm;
	/**
	 * The type the object view prints as hr::Employee and typed addresses write as 2:10.
	 */
	static final Type EMPLOYEE = new Type(2, 10);

	@BeforeClass
	public static void open() throws Exception {
		image = tmp.newFile("sample.sm");
		ImageWriter.write(image, 1500, 4, 10, "hr");
		Monitor.attachResources();
		monitor = new Monitor();
		mm = monitor.getMemoryManager();
		monitor.open(image);
	}

	/**
	 * Finds a top-level node by its text and returns null when the current view hides that type,
	 * which is what the hidden-type checks rely on.
	 */
	static TypeNode child(BrowserTreeModel model, String name) {
		BrowserNode root = (BrowserNode) model.getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChild(i).toString().equals(name))
				return (TypeNode) root.getChild(i);
		return null;
	}

	/** A copy of the image with the 8 bytes at one offset set to a value. */
	static File patched(String name, long at, long value) throws Exception {
		byte[] bytes = Files.readAllBytes(image.toPath());
		// Only the copy changes, so the shared image stays as written; the long goes in native
		// byte order and the offset is narrowed to int.
		ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).putLong((int) at, value);
		File file = tmp.newFile(name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	static String print(MultiplexViewer viewer) {
		StringWriter out = new StringWriter();
		viewer.printObject(new PrintWriter(out));
		return out.toString();
	}

	@Test
	public void extentListsTypesAndPagesInstances() {
		BrowserTreeModel model = new BrowserTreeModel(monitor);
		model.setView(ObjectBrowser.ViewExtent);
		TypeNode employees = child(model, "hr::Employee");
		assertEquals(1500, employees.getNumInstances());
		assertEquals(4, child(model, "hr::Department").getNumInstances());
		assertEquals(10, child(model, "hr::Event").getNumInstances());
		assertNull(child(model, "hr::Sensor"));
		assertNull(child(model, "hr::Archive"));

		TreePath path = new TreePath(new Object[] { model.getRoot(), employees });
		// Opening Employee lists one page, 1000 objects plus a SCROLL_DOWN row, so 1001 children
		// out of 1500; after its action the count is still 1001 with a SCROLL_UP row first.
		model.nodeOpened(path, 0);
		assertEquals(1001, employees.getChildCount());
		BrowserNode down = employees.getChild(1000);
		assertEquals(Monitor.getResourceManager().getString("SCROLL_DOWN"), down.toString());
		down.action(path.pathByAddingChild(down));
		assertEquals(1001, employees.getChildCount());
		assertEquals(Monitor.getResourceManager().getString("SCROLL_UP"), employees.getChild(0).toString());

		// the extentless entity's objects come from all of its tables
		TypeNode events = child(model, "hr::Event");
		model.nodeOpened(new TreePath(new Object[] { model.getRoot(), events }), 0);
		// All 10 events with no scroll row, since ten fit in one page.
		assertEquals(10, events.getChildCount());

		model.setShowIDLosTypes(true);
		model.setShowUnallocatedTypes(true);
		// Sensor with 3 objects and Archive with none appear only once both switches are on.
		assertEquals(3, child(model, "hr::Sensor").getNumInstances());
		assertEquals(0, child(model, "hr::Archive").getNumInstances());
		model.setShowIDLosTypes(false);
		model.setShowUnallocatedTypes(false);
	}

	@Test
	public void allocatorCapsEachTypeWithATruncatedRow() {
		BrowserTreeModel model = new BrowserTreeModel(monitor);
		model.setView(ObjectBrowser.ViewAllocator);
		TypeNode employees = child(model, "hr::Employee");
		assertEquals(1500, employees.getNumInstances());
		// Employee rows stop at GMaxInstances followed by one TRUNCATED row, while Department's 4
		// objects give exactly 4 rows and no marker.
		assertEquals(AllocatorLoader.GMaxInstances + 1, employees.getChildCount());
		assertEquals(Monitor.getResourceManager().getString("TRUNCATED"),
				employees.getChild(AllocatorLoader.GMaxInstances).toString());
		assertEquals(4, child(model, "hr::Department").getChildCount());
	}

	@Test
	public void transactionsListLockedObjectsAndPageCopies() throws Exception {
		BrowserTreeModel model = new BrowserTreeModel(monitor);
		model.setView(ObjectBrowser.ViewTransaction);
		assertEquals(2, model.getChildCount(model.getRoot()));
		TypeNode reader = child(model, "Engine 1 transaction 11:101");
		TypeNode writer = child(model, "Engine 2 transaction 12:102");
		// The reader has three rows, all object references, and exactly one carries a page copy: a
		// read image of oid 1.
		assertEquals(3, reader.getChildCount());
		int pages = 0;
		for (int i = 0; i < reader.getChildCount(); i++) {
			ObjectReference o = (ObjectReference) reader.getChild(i).getValue();
			if (o.getPageAddress() != null) {
				pages++;
				assertEquals(MemoryManager.ReadImage, o.getPageType());
				assertEquals(1, o.getOid());
			}
		}
		assertEquals(1, pages);
		assertEquals(2, writer.getChildCount());
		for (int i = 0; i < writer.getChildCount(); i++) {
			Address a = (Address) writer.getChild(i).getValue();
			if (a.getType().equals(EMPLOYEE)) {
				ObjectReference o = (ObjectReference) a;
				assertEquals(MemoryManager.WriteImage, o.getPageType());
				// the write image holds the changed copy, not the committed object
				assertEquals(99, ((TkLong) mm.getSlot(o, "age")).getValue());
				// The committed oid 4 reads 23, one below the 24 that oid 5 shows in the object
				// view, while the write image row reads 99.
				assertEquals(23, ((TkLong) mm.getSlot(new ObjectReference(EMPLOYEE, 7, 4), "age")).getValue());
			}
		}

		// a proxy hash that counts more items than it holds gives the proxies it holds
		MemoryManager.TransactionInfo[] transactions = mm.getTransactions();
		Address proxyHash = mm.getSlot(transactions[0].envOffset, "proxyHash").getAddress();
		MemoryManager other = new MemoryManager();
		// Sets numItems of the first transaction's proxy hash to 2 in a copy and opens that with a
		// second MemoryManager, leaving the shared one on the unpatched image.
		other.open(patched("count.sm", mm.getSlot(proxyHash, "numItems").getSlotAddress().getOffset(), 2));
		MemoryManager.TransactionInfo[] counted = other.getTransactions();
		assertEquals(2, counted.length);
		// Each transaction must give as many object references as on the unpatched image.
		for (int i = 0; i < counted.length; i++)
			assertEquals(transactions[i].objrefs.length, counted[i].objrefs.length);
	}

	@Test
	public void objectViewShowsWrittenValuesInEachDecoding() throws Exception {
		MultiplexViewer viewer = new MultiplexViewer(monitor);
		monitor.navigateTo(new ObjectReference(EMPLOYEE, 7, 5));
		String text = print(viewer);
		// Four days after the base time, in milliseconds; SimpleDateFormat formats it in the
		// default time zone.
		String hired = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L + 4 * 86400000L));
		// The values all follow from 4: age 24, level -4, name Employee 4, code E4, friend oid 6.
		for (String expected : new String[] { "hr::Employee(2:10:7:5)", "age = 24", "level = -4", "flags = 60004",
				"count = 4000000004", "rating = 5.5", "salary = 5001.25", "big = -6172839450615",
				"ubig = 9000000000000000004", "octet = 4", "active = true", "grade = E", "name = \"Employee 4\"",
				"code = \"E4\"", "color = GREEN", "x = 4", "y = -4", "label = \"home 4\"", "scores = Long<3>",
				"[2] = 24", "matrix = Long[2][3]", "[2] = 5", "friend = hr::Employee (2:10:7:6)", "hired = " + hired,
				"timeout = 3.5 seconds", "extra = Long", "Partition east", "Role Department = hr::Department",
				"title = \"Department 0\"" })
			assertTrue(expected + " in\n" + text, text.contains(expected));

		MonitorSystemOptions options = (MonitorSystemOptions) OSPrefManager.getDefault()
				.getUserOption(MonitorSystemOptions.class.getName());
		// The option comes from the shared default manager, so the viewer sees SYSTEM decoding; it
		// must go back to MODEL for the check below and for the other tests.
		options.setDecodingLevel(MemoryManager.DecodingMode.SYSTEM);
		try {
			text = print(viewer);
			// In SYSTEM decoding the string and sequence slots show their types instead of their
			// values.
			assertTrue(text, text.contains("name = String"));
			assertTrue(text, text.contains("scores = hr::Scores"));
		} finally {
			options.setDecodingLevel(MemoryManager.DecodingMode.MODEL);
		}
		assertTrue(print(viewer).contains("name = \"Employee 4\""));

		// a type descriptor shows its slot descriptions as elements of their own type
		monitor.navigateTo(mm.getTypeDescriptor(new Type(2, 12)).getAddress());
		text = print(viewer);
		assertTrue(text, text.contains("slotDescs = SlotDescriptor<2>"));
		assertTrue(text, text.contains("name = \"reading\"") && text.contains("typeCode = tkFloat"));
	}

	@Test
	public void roleShowsItsReferencedObject() throws Exception {
		final List<Address> roles = new ArrayList<Address>();
		// Collects every allocation of domain 2 and type 6 as a slot-encoded address; there is one
		// per employee.
		mm.getAllocationList(new MemoryManager.AddressCallback() {
			public void addOffset(long domain, long type, long offset) {
				if (domain == 2 && type == 6)
					roles.add(new Address(new Type(domain, type), offset, Address.Encoding.SLOT));
			}
		});
		assertEquals(1500, roles.size());
		assertEquals(RoleSlot.class, mm.chooseSlotClass(roles.get(1)));
		// The object's first child is the role slot; its content names the Department 2:11:7:2 and
		// it has one child, the referenced object.
		Slot role = new ObjectSlot(mm, roles.get(1)).getChildAt(0);
		StringBuilder text = new StringBuilder();
		for (SlotContent c : role.getSlotContent())
			text.append(c);
		assertTrue(text.toString(), text.toString().contains("hr::Department (2:11:7:2)"));
		assertEquals(1, role.getChildCount());
	}

	@Test
	public void hexViewShowsTheBytes() throws Exception {
		MultiplexViewer viewer = new MultiplexViewer(monitor);
		viewer.setSize(400, 400);
		viewer.doLayout();
		ObjectReference ref = new ObjectReference(EMPLOYEE, 7, 5);
		Address data = mm.getObjectAddress(ref);
		// Same offset as the object data, but slot-encoded with a BINARY hint, so the viewer shows
		// a hex dump.
		Address hex = new Address(EMPLOYEE, data.getOffset(), Address.Encoding.SLOT);
		hex.setHint(Address.ContentHint.BINARY);
		monitor.navigateTo(hex);
		String[] lines = print(viewer).split("\n");
		byte[] file = Files.readAllBytes(image.toPath());
		int at = (int) data.getOffset();
		assertEquals("Dumping: 0x" + Long.toHexString(at), lines[0].trim());
		// The first dump row is the offset as 8 hex digits followed by the first 8 bytes, each as
		// two hex digits.
		StringBuilder row = new StringBuilder(String.format("%08X", at));
		for (int i = 0; i < 8; i++)
			row.append(String.format(" %02X", file[at + i]));
		assertTrue(lines[1], lines[1].startsWith(row.toString()));
		// The first data byte is 24, the same number the object view shows as this object's age.
		assertEquals(24, file[at]);

		// growing the viewer over the end of the image shows the read error, not stale bytes
		HexViewer viewer2 = new HexViewer(monitor);
		viewer2.setSize(400, 100);
		// 64 bytes before the end fit a 100-pixel height; growing to 400 asks for rows past the
		// end, and after painting printObject must output nothing.
		viewer2.navigateTo(new Address(EMPLOYEE, file.length - 64, Address.Encoding.SLOT));
		viewer2.setSize(400, 400);
		viewer2.paintComponent(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
		StringWriter out = new StringWriter();
		viewer2.printObject(new PrintWriter(out));
		assertEquals("", out.toString());
	}

	/** Records every address the monitor navigates to. */
	static class Recorder implements NavigationListener {
		final List<Address> seen = new ArrayList<Address>();

		public void navigateTo(NavigationEvent nav) {
			seen.add(nav.getAddress());
		}

		Address last() {
			// Throws when nothing has been recorded; a recorded null, as after a history reset,
			// comes back as null.
			return seen.get(seen.size() - 1);
		}
	}

	static void type(JComboBox<?> box, String text) {
		// Sets the editor text and fires comboBoxEdited at every listener, as the combo box does
		// when editing ends with Enter.
		box.getEditor().setItem(text);
		for (ActionListener l : box.getActionListeners())
			l.actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, "comboBoxEdited"));
	}

	@Test
	public void historyGoesBackAndForwardAndParsesTypedAddresses() throws Exception {
		HistoryBrowser history = new HistoryBrowser(monitor);
		Recorder recorder = new Recorder();
		monitor.addNavigationListener(recorder);
		JButton back = null, forward = null;
		JComboBox<?> box = null;
		// Components are told apart by order: the combo box by its type, then the first button is
		// back and the second forward.
		for (Component c : history.getComponents()) {
			if (c instanceof JComboBox)
				box = (JComboBox<?>) c;
			else if (back == null)
				back = (JButton) c;
			else if (forward == null)
				forward = (JButton) c;
		}
		Address data = mm.getObjectAddress(new ObjectReference(EMPLOYEE, 7, 5));
		Address other = new Address(EMPLOYEE, mm.getObjectAddress(new ObjectReference(EMPLOYEE, 7, 6)).getOffset(),
				Address.Encoding.SLOT);

		// A bare hex offset navigates to an address at that offset whose type is known only after
		// decodeObject.
		type(box, "0x" + Long.toHexString(data.getOffset()));
		Address bare = recorder.last();
		assertEquals(data.getOffset(), bare.getOffset());
		mm.decodeObject(bare);
		assertEquals(EMPLOYEE, bare.getType());

		// Three parts give a slot address and four an object reference; two parts navigate
		// nowhere, so the last stays 7:7.
		type(box, "2:10:" + other.getOffset());
		assertEquals(other, recorder.last());
		type(box, "2:10:7:7");
		assertEquals(new ObjectReference(EMPLOYEE, 7, 7), recorder.last());
		type(box, "2:10");
		assertEquals(new ObjectReference(EMPLOYEE, 7, 7), recorder.last());

		// History holds bare, other and 7:7; back twice reaches bare and disables back, and
		// forward twice returns to 7:7.
		assertTrue(back.isEnabled());
		assertTrue(!forward.isEnabled());
		back.doClick();
		assertEquals(other, recorder.last());
		back.doClick();
		assertEquals(bare, recorder.last());
		assertTrue(!back.isEnabled());
		forward.doClick();
		forward.doClick();
		assertEquals(new ObjectReference(EMPLOYEE, 7, 7), recorder.last());

		// a browser with an object row selected takes the reset that a new depth sends
		ObjectBrowser browser = new ObjectBrowser(monitor);
		browser.setView(ObjectBrowser.ViewExtent);
		JTree tree = (JTree) ((JScrollPane) browser.getComponent(0)).getViewport().getView();
		tree.expandRow(0);
		tree.setSelectionRow(1);
		assertTrue(((BrowserNode) tree.getSelectionPath().getLastPathComponent()).getValue() instanceof Address);
		MonitorGlobalOptions options = (MonitorGlobalOptions) OSPrefManager.getDefault()
				.getUserOption(MonitorGlobalOptions.class.getName());
		// A new depth resets the history, which navigates to null and empties the combo box; of
		// oids 1 to 3 typed next only the last two remain, with 2 at index 0.
		options.setHistoryDepth(2);
		try {
			assertNull(recorder.last());
			assertEquals(0, box.getItemCount());
			for (int oid = 1; oid <= 3; oid++)
				type(box, "2:10:7:" + oid);
			assertEquals(2, box.getItemCount());
			assertEquals(new ObjectReference(EMPLOYEE, 7, 2), box.getItemAt(0));
		} finally {
			options.setHistoryDepth(20);
		}
	}

	@Test
	public void decodeErrorsCarryReadableText() throws Exception {
		File other = tmp.newFile("other.sm");
		// Text that is not an image must fail with a readable reason.
		Files.write(other.toPath(), "not an image".getBytes("UTF-8"));
		MemoryManager fresh = new MemoryManager();
		try {
			fresh.open(other);
			fail();
		} catch (DecodeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is not a shared-memory image"));
		}
		try {
			// Oid 99999 is not in the image; the message is the resource text, a colon and the
			// typed form of the reference.
			mm.getProxyAddress(new ObjectReference(EMPLOYEE, 7, 99999));
			fail();
		} catch (DecodeException e) {
			assertEquals(Monitor.getResourceManager().getString("ERROR_OBJECT_NOT_FOUND") + ": 2:10:7:99999",
					e.getMessage());
		}
		try {
			// Sixteen bytes from four before the end cross the end of the image.
			mm.readMemory(new Address(EMPLOYEE, image.length() - 4, Address.Encoding.SLOT), 16);
			fail();
		} catch (DecodeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("outside the"));
		}
		assertNotNull(mm.getPath());
	}
}
