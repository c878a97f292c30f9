/*
 * Runs the registry editor's model and manager against files in a fresh temporary folder per test.
 * ScriptedModel answers each prompt from a queue and confirms everything, so edits run without
 * dialogs. The tests check that edits reach the file and survive a reopen, that blank names are
 * refused, and how malformed files, failed reopens and failed writes leave the file and the model.
 */
package com.torrofen.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistryTest {
	/**
	 * A rule rather than a class rule, so every test starts with no DSERegistry.sm.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Answers the model's questions from a queue instead of dialogs. */
	static class ScriptedModel extends RegistryModel {
		final Deque<String> answers = new ArrayDeque<String>();

		ScriptedModel(JTree tree, RegistryManager manager) {
			super(tree, manager);
			tree.setModel(this);
		}

		@Override
		protected String ask(String message, String initial) {
			// Takes answers in queue order and returns null once the queue is empty.
			return answers.poll();
		}

		@Override
		protected boolean confirm(String message) {
			return true;
		}
	}

	@BeforeClass
	public static void resources() {
		RegEdit.attachResources();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void editsAreWrittenAndReopened() throws Exception {
		File file = new File(tmp.getRoot(), "DSERegistry.sm");
		RegistryManager manager = new RegistryManager();
		ScriptedModel model = new ScriptedModel(new JTree(), manager);
		manager.open(file);
		// Opening a missing file does not create it.
		assertFalse(file.exists());
		TreePath root = new TreePath(model.getRoot());

		model.answers.add("Software");
		model.addKey(root);
		RegistryKeyNode key = (RegistryKeyNode) model.getChild(model.getRoot(), 0);
		TreePath keyPath = root.pathByAddingChild(key);
		// addValue takes two answers, the name and then the value.
		model.answers.add("Version");
		model.answers.add("1.0");
		model.addValue(keyPath);
		model.answers.add("Old");
		model.answers.add("x");
		model.addValue(keyPath);
		// Version is child 0 and Old child 1, in the order added; Version becomes 2.5 and Old is
		// deleted.
		TreePath version = keyPath.pathByAddingChild(model.getChild(key, 0));
		model.answers.add("2.5");
		model.editValue(version);
		model.deleteValue(keyPath.pathByAddingChild(model.getChild(key, 1)));

		RegistryManager reopened = new RegistryManager();
		// A second manager and model reread the file, so the checks see what was written rather
		// than what is in memory.
		ScriptedModel second = new ScriptedModel(new JTree(), reopened);
		reopened.open(file);
		RegistryKeyNode key2 = (RegistryKeyNode) second.getChild(second.getRoot(), 0);
		assertEquals("Software", key2.toString());
		assertEquals(1, second.getChildCount(key2));
		assertEquals("Version = 2.5", second.getChild(key2, 0).toString());

		second.deleteKey(new TreePath(new Object[] { second.getRoot(), key2 }));
		// The deletion is written too, leaving a root with no children.
		assertFalse(read(file).contains("Software"));
		assertTrue(((RegistryNode) second.getRoot()).isLeaf());
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		File file = new File(tmp.getRoot(), "DSERegistry.sm");
		RegistryManager manager = new RegistryManager();
		ScriptedModel model = new ScriptedModel(new JTree(), manager);
		manager.open(file);
		model.answers.add("  ");
		// A blank name adds no key and writes no file.
		model.addKey(new TreePath(model.getRoot()));
		assertEquals(0, model.getChildCount(model.getRoot()));
		assertFalse(file.exists());
	}

	@Test
	public void malformedFileGivesItsKey() throws Exception {
		File file = tmp.newFile("DSERegistry.sm");
		// Cut-off XML: open fails with a DecodeException whose message is a resource key whose
		// text has a {0} slot, and the path is still recorded.
		Files.write(file.toPath(), "<key name='a'><value".getBytes("UTF-8"));
		RegistryManager manager = new RegistryManager();
		try {
			manager.open(file);
			fail();
		} catch (DecodeException e) {
			assertEquals(file, manager.getPath());
			assertTrue(RegEdit.getResourceManager().getString(e.getMessage()).contains("{0}"));
		}
	}

	@Test
	public void failedReopenLeavesNothingStaleToEdit() throws Exception {
		File file = new File(tmp.getRoot(), "DSERegistry.sm");
		RegistryManager manager = new RegistryManager();
		ScriptedModel model = new ScriptedModel(new JTree(), manager);
		manager.open(file);
		model.answers.add("Server");
		model.addKey(new TreePath(model.getRoot()));
		// The root from the successful open, kept to try an edit after the reopen fails.
		RegistryKeyNode stale = (RegistryKeyNode) model.getRoot();
		Files.write(file.toPath(), "this is not xml".getBytes("UTF-8"));
		try {
			manager.open(file);
			fail();
		} catch (DecodeException e) {
			assertNull(model.getRoot());
		}
		try {
			// Editing through that stale element fails with ERROR_WRITE_REGISTRY and leaves the
			// broken text in the file.
			manager.addKey(stale.getElement(), "Client");
			fail();
		} catch (DecodeException e) {
			assertEquals("ERROR_WRITE_REGISTRY", e.getMessage());
		}
		assertEquals("this is not xml", read(file));

		Files.write(file.toPath(), "<key name='Registry'><key name='Server'/></key>".getBytes("UTF-8"));
		// With valid text back, the same manager opens again and the model shows the Server key.
		manager.open(file);
		assertEquals("Server", model.getChild(model.getRoot(), 0).toString());
	}

	@Test
	public void savesKeepTheirSizeAndFailedWritesAreNotKept() throws Exception {
		File file = new File(tmp.getRoot(), "DSERegistry.sm");
		Files.write(file.toPath(), "<key name='Registry'>\n  <key name='Server'>\n    <value name='port'>80</value>\n  </key>\n</key>\n".getBytes("UTF-8"));
		RegistryManager manager = new RegistryManager();
		ScriptedModel model = new ScriptedModel(new JTree(), manager);
		long size = -1;
		// Saving the same value three times must leave the file length unchanged after every save;
		// the first round only records it.
		for (int i = 0; i < 3; i++) {
			manager.open(file);
			RegistryKeyNode server = (RegistryKeyNode) model.getChild(model.getRoot(), 0);
			model.answers.add("80");
			model.editValue(new TreePath(new Object[] { model.getRoot(), server, model.getChild(server, 0) }));
			assertTrue(size < 0 || size == file.length());
			size = file.length();
		}

		File missing = new File(new File(tmp.getRoot(), "missing"), "DSERegistry.sm");
		// The parent folder is missing: open still works, but adding K1 fails; once the folder
		// exists, K2 is written and K1 was not kept.
		manager.open(missing);
		try {
			manager.addKey(manager.getRoot(), "K1");
			fail();
		} catch (DecodeException expected) {
		}
		missing.getParentFile().mkdir();
		model.answers.add("K2");
		model.addKey(new TreePath(model.getRoot()));
		assertTrue(read(missing).contains("K2"));
		assertFalse(read(missing).contains("K1"));
	}
}
