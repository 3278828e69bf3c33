/*
 * Runs one card through RCP200XmlHepler's exportXml and importXml and checks which text each
 * import source gives.
 */
package com.briberia.densite.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RCP200XmlHeplerTest
{
	private static final String HELPER = "com.briberia.densite.commons.RCP200XmlHepler";

	@Test
	public void exportThenImport() throws Exception
	{
		File xmlDir = Files.createTempDirectory("xml").toFile();
		// Written before the export; the OP import below expects this content back, not the
		// card's.
		Host.write(new File(xmlDir, "CARD_7.2.1_OP.xml"), "<old/>");
		Host.write(new File(xmlDir, "mine.xml"), "<?xml version=\"1.0\"?>\n<mine>\n</mine>\n");
		// read when the commons bundle loads the class
		System.setProperty("rcp200", "true");
		System.setProperty("rcp200.xmldir", xmlDir.getPath());
		Host host = new Host("com.card_7.2.1=7.0.0");
		try
		{
			Object[] created = (Object[]) host.call("com.briberia.densite.commons.osgi.ModuleStarter2", "create", "FRAME", 1, 1, "IP", 1,
					CardModule.class.getName(), "7.0.0", "7.2");
			Class<?> module = created[0].getClass();
			host.call(HELPER, "exportXml", module, "CARD");

			// The expected file name joins the card name CARD, the bundle version 7.2.1 and the
			// mode.
			assertTrue(new File(xmlDir, "CARD_7.2.1_FULL.xml").exists());
			// The card's xml/FULL.xml holds newlines that the expected text lacks.
			assertEquals("<card name=\"com.card_7.2.1\">FULL</card>", host.call(HELPER, "importXml", module, "CARD", "RCP200:PLUGIN:FULL"));
			assertEquals("<old/>", host.call(HELPER, "importXml", module, "CARD", "RCP200:PLUGIN:OP"));
			assertEquals("<mine></mine>", host.call(HELPER, "importXml", module, "CARD", "RCP200:FILE:mine"));
			// A null source, one with no third part and one with an unknown kind are each expected
			// to give null.
			assertNull(host.call(HELPER, "importXml", module, "CARD", null));
			assertNull(host.call(HELPER, "importXml", module, "CARD", "RCP200:PLUGIN"));
			assertNull(host.call(HELPER, "importXml", module, "CARD", "RCP200:OTHER:FULL"));
		}
		finally
		{
			host.stop();
			// Cleared so that later tests in the same JVM do not see the properties.
			System.clearProperty("rcp200");
			System.clearProperty("rcp200.xmldir");
		}
	}
}
