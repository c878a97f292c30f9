/*
 * Saves options and a rectangle with one manager and reads them with another, pointing user.home
 * at a temporary folder so getStream writes there, and restoring it afterwards.
 */
package com.torrofen.uipref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.torrofen.monitor.MemoryManager;
import com.torrofen.monitor.MonitorSystemOptions;
import com.torrofen.monitor.RegEditGlobalOptions;
import com.torrofen.monitor.SortByValue;

import java.awt.Font;
import java.awt.Rectangle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSPrefManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void optionsAreWrittenAndReadBack() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			// Fresh managers rather than the default keep the shared one untouched.
			OSPrefManager first = new OSPrefManager();
			RegEditGlobalOptions global = (RegEditGlobalOptions) first.getUserOption(RegEditGlobalOptions.class.getName());
			// The font must come back from the XML encoding as an equal Font.
			global.setTreeFont(new Font("Serif", Font.BOLD, 20));
			MonitorSystemOptions system = (MonitorSystemOptions) first.getUserOption(MonitorSystemOptions.class.getName());
			system.setSortByValue(SortByValue.CARDINALITY_DESCENDING);
			system.setDecodingLevel(MemoryManager.DecodingMode.PRIMITIVE);
			system.setShowTypeIds(true);
			system.setSplitterPos(321);
			OSWindowRectangle rect = new OSWindowRectangle();
			rect.setBounds(new Rectangle(1, 2, 300, 200));
			first.addRectangle("pane", rect);
			first.getStream("Test.osoption").writeOptions();

			OSPrefManager second = new OSPrefManager();
			second.getStream("Missing.osoption").readOptions();
			// Reading a missing file changes nothing, so this option is a new instance with its
			// default sort NAME.
			assertEquals(SortByValue.NAME, ((MonitorSystemOptions) second.getUserOption(MonitorSystemOptions.class.getName())).getSortByValue());
			// Reading replaces the maps, so the options below are the decoded instances, not those
			// the first manager made.
			second.getStream("Test.osoption").readOptions();
			RegEditGlobalOptions global2 = (RegEditGlobalOptions) second.getUserOption(RegEditGlobalOptions.class.getName());
			assertNotSame(global, global2);
			assertEquals(new Font("Serif", Font.BOLD, 20), global2.getTreeFont());
			MonitorSystemOptions system2 = (MonitorSystemOptions) second.getUserOption(MonitorSystemOptions.class.getName());
			assertEquals(SortByValue.CARDINALITY_DESCENDING, system2.getSortByValue());
			assertEquals(MemoryManager.DecodingMode.PRIMITIVE, system2.getDecodingLevel());
			assertEquals(Boolean.TRUE, system2.getShowTypeIds());
			assertEquals(Integer.valueOf(321), system2.getSplitterPos());
			// Width 300 comes from the Rectangle 1, 2, 300, 200 stored before writing.
			assertEquals(300, second.getRectangle("pane").getSize().width);
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
