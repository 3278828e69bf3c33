/*
 * Chooses and instantiates the module plug-in for a card from the extensions registered at the
 * modules extension point, returning the created object together with its bundle. create reads
 * only the first configuration element of each extension. It keeps elements whose class attribute
 * equals the requested class name and whose firmware ranges accept the card version. It stops at
 * once on an element contributed by the bundle whose symbolic name the upgrade manager reports.
 * Otherwise it keeps the API-compatible candidates with the smallest match gap and breaks ties by
 * the version parsed from their namespace.
 */
package com.briberia.densite.commons.osgi;

import com.briberia.densite.coreconstants.VersionNumber;
import com.briberia.densite.coreconstants.VersionRanges;
import com.briberia.densite.upgrade.api.UpgradeManagerStarter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ModuleStarter2
{
	private final static Logger log = Logger.getLogger(ModuleStarter2.class);
	/**
	 * Loads the plugin registered with extension 'modules' that best matches the given module.
	 * @param moduleTarget target of the module (IP, 3G, etc)
	 * @param moduleVersion The version of the firmware as for runtime (7.XX.XX)
	 * @return the created module and its bundle, or null if no plugin matches
	 */
	public static Object[] create(String frameName, int cardSlot, int cardID, String moduleTarget, int pciSlot, String className, String moduleVersion, String moduleApiVersion)
	{
		// Remove leading and trailing blanks
		moduleVersion = moduleVersion.trim();
		
		// May be null; then no element can win by symbolic name, and the choice falls to gap and
		// version.
		String symbolicName = UpgradeManagerStarter.getUpgradeManager().getSymbolicNameValue(frameName, cardSlot,  cardID, moduleTarget, pciSlot);
		
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		
		IExtensionPoint extensionPoint = registry.getExtensionPoint("com.briberia.densite.core.extension_points.modules");
		IExtension[] extensions = extensionPoint.getExtensions();
		
		VersionNumber cardFW = new VersionNumber(moduleVersion);
		
		IConfigurationElement bestElement = null;
		// Collects notes on extensions without elements, logged once at info after the scan.
		StringBuffer sb = new StringBuffer();
		// Smallest gap seen so far among API-compatible candidates; it starts at Long.MAX_VALUE so
		// that the first such candidate sets it.
		long matchesGap = Long.MAX_VALUE;
		
		// Holds every candidate that shares the current smallest gap, and is cleared whenever a
		// smaller gap is accepted.
		List<IConfigurationElement> supportingPlugins = new ArrayList<IConfigurationElement>();

		for (int i=0; i<extensions.length; i++)
		{
			IConfigurationElement[] elements = extensions[i].getConfigurationElements();

			if (elements.length == 0)
			{
				sb.append((i ==0 ? "" : "\n") + "extensions[" + i + "] for " + extensions[i].getNamespaceIdentifier() + " has 0 elements. It is most likely " +
						"caused by a service bundle not having a service object. Continued to next extension.");
				continue;
			}
			
			IConfigurationElement configurationElement = elements[0];
			String extPointClassName = configurationElement.getAttribute("class");
			String extPointVersions = configurationElement.getAttribute("firmwareVersion");
			log.info("[create] plug-in fw "+ extPointVersions + " for Module " + extPointClassName +" symbolicName " + symbolicName);
			VersionRanges pluginFW = new VersionRanges(extPointVersions);

			if (extPointClassName.equals(className))
			{
				long tmpMatchesGap = pluginFW.matches(cardFW);
				// A negative gap from VersionRanges.matches counts as the firmware not being
				// supported.
				if(tmpMatchesGap >= 0)
				// the plug-in supports the firmware version
				{
					// check whether the contributor of the configuration element has the expected symbolic name
					IContributor contrib = configurationElement.getContributor();
					if(contrib != null && symbolicName != null && contrib.getName() != null && contrib.getName().equals(symbolicName))
					{
						// Found the plugin with the expected symbolic name
						bestElement = configurationElement;
						// This match skips the gap and API-version checks and ends the scan.
						break;
					}
					// A smaller gap resets the list only if the element also passes the API check,
					// and a failing element leaves matchesGap unchanged; gaps 3 then 1 leave only
					// the gap-1 element.
					if(tmpMatchesGap < matchesGap)
					{
						if (isApiVersionSupported(configurationElement, moduleApiVersion))
						{
							supportingPlugins.clear();
							
							matchesGap = tmpMatchesGap;
							supportingPlugins.add(configurationElement);
							if(log.isInfoEnabled()) log.info("[create] plug-in:"+moduleTarget+", version:"+moduleVersion+", PCI:"+pciSlot+", cardID:"+cardID+",symbolicName"+symbolicName+", matchesGap:"+matchesGap);							
						}
					}
					else if(tmpMatchesGap == matchesGap)
					{
						// Equal gaps accumulate, to be decided by the version tie-break below.
						if (isApiVersionSupported(configurationElement, moduleApiVersion))
						{
							supportingPlugins.add(configurationElement);							
						}
					}
				}
			}
		}
		// Every candidate here passed isApiVersionSupported, so each namespace contains an
		// underscore.
		if(bestElement == null && supportingPlugins.size()>0)
		{
			String biggestIdentifier = null;
			VersionNumber biggestVersion = null;
			IConfigurationElement biggestElement = null;
			for (IConfigurationElement elt : supportingPlugins)
			{
				String nsIdentifier = elt.getNamespaceIdentifier();
				// Parses the same suffix as isApiVersionSupported, but keeps the text after the
				// first dash as a qualifier.
				int indexLastUnderScore = nsIdentifier.lastIndexOf("_");
				if(indexLastUnderScore!=-1)
				{
					String version = nsIdentifier.substring(indexLastUnderScore+1);
					String vNumeric=null;
					String identifier=null;
					int idxDash = version.indexOf('-');
					if(idxDash!=-1)
					{
						vNumeric = version.substring(0,idxDash);
						identifier = version.substring(idxDash+1);
					}
					else
					{
						vNumeric = version;
					}
					VersionNumber vn = new VersionNumber(vNumeric);
					if(biggestVersion!=null)
					{
						// Only a compare result of 1 makes the new element the bigger one.
						if(vn.compare(biggestVersion) == 1)
						{
							// Bigger version
							biggestVersion = vn;
							biggestIdentifier=identifier;
							biggestElement=elt;
						}
						else if(vn.compare(biggestVersion) == 0)
						{
							// At equal versions the larger qualifier, compared ignoring case,
							// wins, and a name without a qualifier replaces one that has it:
							// com.x_7.2.5 beats com.x_7.2.5-rc1 in either order.
							if(biggestIdentifier!=null && identifier!=null)
							{
								if(identifier.compareToIgnoreCase(biggestIdentifier)>0)
								{
									biggestIdentifier=identifier;
									biggestElement=elt;
								}
							}
							else if(identifier==null)
							{
								biggestIdentifier=null;
								biggestElement=elt;
							}
						}
					}
					else
					{
						biggestVersion = vn;
						biggestIdentifier=identifier;	
						biggestElement=elt;
					}
				}
			}
			if(biggestElement!=null)
			{
				bestElement = biggestElement;
				// The text FOUND but not the same SymbolicName appears whenever a symbolic name
				// was known, since reaching here means no contributor matched it.
				log.info("[create] plug-in:"+moduleTarget+", version:"+moduleVersion+", PCI:"+pciSlot+", cardID:"+cardID+",symbolicName"+symbolicName+(symbolicName==null ? " " : " FOUND but not the same SymbolicName")+" Bundle used: "+biggestElement.getNamespaceIdentifier());	
			}
		}
		if(sb.length() > 0)
		{
			log.info("[create] " + sb.toString());
		}
		
		if (bestElement != null)
		{
			try
			{
				// call the createExecutableExtension for the best element
				Object module = bestElement.createExecutableExtension("class");
				IContributor contrib = bestElement.getContributor();
				// Resolves the contributor to its OSGi bundle, which goes in the second array slot
				// beside the created module.
				Bundle b = ContributorFactoryOSGi.resolve(contrib);

				return new Object[] { module, b };
			}
			catch (CoreException e)
			{
				// A failure to create the extension is logged and yields null, just as when
				// nothing matched.
				log.error("[create]", e);
				return null;
			}
		}

		return null;
	}

	/**
	 * The API version is the namespace suffix after the last "_", cut at the first "-" and
	 * stripped of its last dot segment. com.x_7.2.5-rc1 gives 7.2, which must equal the trimmed
	 * moduleApiVersion. A namespace without "_", or whose suffix has no dot, never fits.
	 */
	private static boolean isApiVersionSupported(IConfigurationElement elt, String moduleApiVersion)
	{
		String nsIdentifier = elt.getNamespaceIdentifier();
		int indexLastUnderScore = nsIdentifier.lastIndexOf("_");
		if(indexLastUnderScore!=-1)
		{
			String version = nsIdentifier.substring(indexLastUnderScore+1);
			String vNumeric=null;
			int idxDash = version.indexOf('-');
			if(idxDash!=-1)
			{
				vNumeric = version.substring(0,idxDash);
			}
			else
			{
				vNumeric = version;
			}
			int idxDot = vNumeric.lastIndexOf(".");
			// The comparison is exact text after trimming only moduleApiVersion, so 7.2 does not
			// equal 7.02.
			return idxDot!=-1 && moduleApiVersion.trim().equals(vNumeric.substring(0, idxDot));
		}
		return false;
	}
}
