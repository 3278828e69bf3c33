/*
 * Starts an OSGi framework found through ServiceLoader and installs each bundle whose manifest is
 * on the class path, plus one generated directory bundle per card, then starts those that are not
 * fragments. The bundle named com.briberia.densite.commons is kept, and call loads classes from it
 * and invokes their static methods reflectively, so that bundle must be on the class path before
 * call is used; stop ends the framework.
 */
package com.briberia.densite.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host's part: starts Equinox with the bundles of the class path, the commons bundle and
 * the given card plug-ins, and calls the commons bundle's classes.
 */
public class Host
{
	private final Framework framework;
	private Bundle commons;

	/**
	 * @param cards each as symbolicName=firmwareVersion
	 */
	public Host(String... cards) throws Exception
	{
		File dir = Files.createTempDirectory("commons").toFile();
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(dir, "storage").getPath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Takes the first FrameworkFactory on the class path; with none, next() throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();

		// The bundles of the class path, the commons bundle's target/classes among them
		List<Bundle> bundles = new ArrayList<Bundle>();
		Enumeration<URL> manifests = Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements())
		{
			URL url = manifests.nextElement();
			String name;
			try (InputStream in = url.openStream())
			{
				name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
			}
			// Skips manifests without Bundle-SymbolicName and the framework's own bundle; the
			// split drops directives such as ;singleton:=true before the compare.
			if (name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi"))
			{
				// Turns the manifest URL into its bundle root:
				// jar:file:/l/a.jar!/META-INF/MANIFEST.MF gives file:/l/a.jar/, and
				// file:/p/target/classes/META-INF/MANIFEST.MF gives file:/p/target/classes/.
				String location = url.toString().replace("jar:", "").replace("!/", "/").replace("META-INF/MANIFEST.MF", "");
				bundles.add(framework.getBundleContext().installBundle("reference:" + location));
			}
		}
		for (String card : cards)
		{
			// The range after '=' may itself hold '-', as in 7.0.0-7.9.9, but never '='.
			String[] split = card.split("=");
			bundles.add(framework.getBundleContext().installBundle("reference:" + writeCard(dir, split[0], split[1]).toURI()));
		}
		for (Bundle bundle : bundles)
		{
			if ("com.briberia.densite.commons".equals(bundle.getSymbolicName()))
			{
				commons = bundle;
			}
			// Fragments cannot be started, so only host bundles are; START_ACTIVATION_POLICY
			// honours any lazy activation header.
			if (bundle.getHeaders().get("Fragment-Host") == null)
			{
				bundle.start(Bundle.START_ACTIVATION_POLICY);
			}
		}
	}

	private static File writeCard(File dir, String symbolicName, String firmwareVersion) throws IOException
	{
		File card = new File(dir, symbolicName);
		// Bundle-Version is the text after the last '_' up to the first '-': com.y_7.2.1-rc gives
		// 7.2.1, and com.d_7 gives 7.
		String version = symbolicName.substring(symbolicName.lastIndexOf('_') + 1).split("-")[0];
		write(new File(card, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName
				+ ";singleton:=true\nBundle-Version: " + version + "\n");
		write(new File(card, "plugin.xml"), "<?xml version=\"1.0\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n<extension point=\"com.briberia.densite.core.extension_points.modules\">\n<module class=\""
				+ CardModule.class.getName() + "\" firmwareVersion=\"" + firmwareVersion + "\"/>\n</extension>\n</plugin>\n");
		String classFile = CardModule.class.getName().replace('.', '/') + ".class";
		try (InputStream in = Host.class.getClassLoader().getResourceAsStream(classFile))
		{
			new File(card, classFile).getParentFile().mkdirs();
			Files.copy(in, new File(card, classFile).toPath());
		}
		for (String mode : new String[] { "FULL", "OP" })
		{
			write(new File(card, "xml/" + mode + ".xml"), "<?xml version=\"1.0\"?>\n<card name=\"" + symbolicName + "\">\n" + mode + "\n</card>\n");
		}
		return card;
	}

	static void write(File file, String content) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	/**
	 * Calls the public static method of that name of a class of the commons bundle.
	 */
	public Object call(String className, String methodName, Object... args) throws Exception
	{
		// getMethods includes inherited public methods, and the first one with a matching name is
		// taken, so overloads are not told apart and args must fit that one.
		for (Method method : commons.loadClass(className).getMethods())
		{
			if (method.getName().equals(methodName))
			{
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}

	public void stop() throws Exception
	{
		framework.stop();
		// Waits at most ten seconds for the framework to end.
		framework.waitForStop(10000);
	}
}
