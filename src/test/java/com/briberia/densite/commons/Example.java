package com.briberia.densite.commons;

import java.util.Arrays;

import org.osgi.framework.Bundle;

/**
 * Starts the host with the given cards and picks the module of a card. Arguments: frameName
 * cardSlot cardID moduleTarget pciSlot className moduleVersion moduleApiVersion cardName command,
 * then the cards as symbolicName=firmwareVersion.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Host host = new Host(Arrays.copyOfRange(args, 10, args.length));
		try
		{
			Object[] created = (Object[]) host.call("com.briberia.densite.commons.osgi.ModuleStarter2", "create", args[0], Integer.valueOf(args[1]),
					Integer.valueOf(args[2]), args[3], Integer.valueOf(args[4]), args[5], args[6], args[7]);
			if (created == null)
			{
				System.out.println("module: none");
				return;
			}
			Class<?> moduleClass = created[0].getClass();
			System.out.println("module: " + moduleClass.getName() + " from " + ((Bundle) created[1]).getSymbolicName());
			host.call("com.briberia.densite.commons.RCP200XmlHepler", "exportXml", moduleClass, args[8]);
			System.out.println("import: " + host.call("com.briberia.densite.commons.RCP200XmlHepler", "importXml", moduleClass, args[8], args[9]));
		}
		finally
		{
			host.stop();
		}
	}
}
