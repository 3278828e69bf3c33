package com.briberia.densite.upgrade.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the symbolic names of the plug-ins recorded for the cards, read from the file named by the
 * system property upgrade.symbolicnames. Each line reads frameName:cardSlot:cardID:moduleTarget:pciSlot=symbolicName.
 */
public class UpgradeManager
{
	private static final Logger log = Logger.getLogger(UpgradeManager.class);

	private final Map<String, String> symbolicNames = new HashMap<String, String>();

	UpgradeManager()
	{
		// set by system property using -Dupgrade.symbolicnames
		String fileName = System.getProperty("upgrade.symbolicnames");
		if (fileName == null)
		{
			log.warn("No upgrade.symbolicnames property: no symbolic name is recorded");
			return;
		}
		try
		{
			for (String line : Files.readAllLines(new File(fileName).toPath()))
			{
				int idx = line.indexOf('=');
				if (idx != -1)
				{
					symbolicNames.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
				}
			}
		}
		catch (IOException e)
		{
			log.warn("Unable to read the symbolic names from " + fileName, e);
		}
	}

	/**
	 * @return the symbolic name recorded for the card, or null when none is
	 */
	public String getSymbolicNameValue(String frameName, int cardSlot, int cardID, String moduleTarget, int pciSlot)
	{
		return symbolicNames.get(frameName + ":" + cardSlot + ":" + cardID + ":" + moduleTarget + ":" + pciSlot);
	}
}
