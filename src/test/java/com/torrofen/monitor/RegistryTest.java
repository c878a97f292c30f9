package com.torrofen.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		assertFalse(file.exists());
		TreePath root = new TreePath(model.getRoot());

		model.answers.add("Software");
		model.addKey(root);
		RegistryKeyNode key = (RegistryKeyNode) model.getChild(model.getRoot(), 0);
		TreePath keyPath = root.pathByAddingChild(key);
		model.answers.add("Version");
		model.answers.add("1.0");
		model.addValue(keyPath);
		model.answers.add("Old");
		model.answers.add("x");
		model.addValue(keyPath);
		TreePath version = keyPath.pathByAddingChild(model.getChild(key, 0));
		model.answers.add("2.5");
		model.editValue(version);
		model.deleteValue(keyPath.pathByAddingChild(model.getChild(key, 1)));

		RegistryManager reopened = new RegistryManager();
		ScriptedModel second = new ScriptedModel(new JTree(), reopened);
		reopened.open(file);
		RegistryKeyNode key2 = (RegistryKeyNode) second.getChild(second.getRoot(), 0);
		assertEquals("Software", key2.toString());
		assertEquals(1, second.getChildCount(key2));
		assertEquals("Version = 2.5", second.getChild(key2, 0).toString());

		second.deleteKey(new TreePath(new Object[] { second.getRoot(), key2 }));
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
		model.addKey(new TreePath(model.getRoot()));
		assertEquals(0, model.getChildCount(model.getRoot()));
		assertFalse(file.exists());
	}

	@Test
	public void malformedFileGivesItsKey() throws Exception {
		File file = tmp.newFile("DSERegistry.sm");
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
}
