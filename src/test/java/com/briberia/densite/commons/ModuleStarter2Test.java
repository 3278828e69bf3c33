/*
 * Checks which card bundle ModuleStarter2.create takes its module from for a firmware version,
 * using seven generated cards with different ranges and bundle versions and one recorded symbolic
 * name.
 */
package com.briberia.densite.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ModuleStarter2Test
{
	private static final String MODULE = CardModule.class.getName();
	private static Host host;

	@BeforeClass
	public static void start() throws Exception
	{
		File names = File.createTempFile("names", ".properties");
		Host.write(names, "FRAME-A:3:42:IP:1=com.a_7.2.1\n");
		// Set before the host starts: UpgradeManager reads the property only when it is created,
		// and UpgradeManagerStarter creates it once.
		System.setProperty("upgrade.symbolicnames", names.getPath());
		host = new Host("com.a_7.2.1=7.0.0-7.9.9", "com.b_7.2.1=7.2.0-7.9.9", "com.c_7.3.1=7.2.5",
				"com.x_7.2.0=8.0.0-8.9.9", "com.y_7.2.1-rc=8.0.0-8.9.9", "com.z_7.2.1=8.0.0-8.9.9", "com.d_7=6.0.0-6.9.9");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.stop();
		System.clearProperty("upgrade.symbolicnames");
	}

	/**
	 * @return the symbolic name of the bundle whose module was created, or null
	 */
	private static String create(String frameName, String className, String moduleVersion) throws Exception
	{
		// The fixed slot 3, card 42, target IP and PCI slot 1 make the FRAME-A key match the names
		// file written in start; the API version passed is 7.2.
		Object[] created = (Object[]) host.call("com.briberia.densite.commons.osgi.ModuleStarter2", "create", frameName, 3, 42, "IP", 1,
				className, moduleVersion, "7.2");
		if (created == null)
		{
			return null;
		}
		assertEquals(className, created[0].getClass().getName());
		return ((Bundle) created[1]).getSymbolicName();
	}

	/**
	 * For 7.2.5, com.a's gap is 7002005 - 7000000 = 2005 and com.b's is 5, so com.b is expected.
	 */
	@Test
	public void smallestGapWithFittingApiVersionWins() throws Exception
	{
		// com.c starts at the firmware itself, but for API 7.3
		assertEquals("com.b_7.2.1", create("FRAME-B", MODULE, "7.2.5"));
	}

	/**
	 * 8.1.0 lies 1000 above the low end of the x, y and z ranges alike.
	 */
	@Test
	public void tiesGoToBiggerBundleVersionWithoutQualifier() throws Exception
	{
		assertEquals("com.z_7.2.1", create("FRAME-B", MODULE, "8.1.0"));
	}

	@Test
	public void recordedSymbolicNameWins() throws Exception
	{
		assertEquals("com.a_7.2.1", create("FRAME-A", MODULE, "7.2.5"));
	}

	@Test
	public void noFittingPluginGivesNull() throws Exception
	{
		assertNull(create("FRAME-B", "com.other.Module", "7.2.5"));
		assertNull(create("FRAME-B", MODULE, "9.0.0"));
		// a bundle version without a dot holds no API version
		assertNull(create("FRAME-B", MODULE, "6.2.5"));
	}
}
