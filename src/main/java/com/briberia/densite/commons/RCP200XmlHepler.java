/*
 * Copies XML resources out of an OSGi bundle into a directory on disk and later reads them back as
 * one-line strings, and does so only when the rcp200 system property is true. The static block
 * fixes that directory once, when the class loads. exportXml finds the bundle of a class and
 * writes its /xml/FULL.xml and /xml/OP.xml resources under names tagged with the card name and
 * bundle version. importXml parses a colon-separated command to read back either that versioned
 * copy or a plainly named file. All reads go through readInputStream, and text returned to callers
 * passes through getCroppedXml.
 */
package com.briberia.densite.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class RCP200XmlHepler
{
	private static final Logger log = Logger.getLogger(RCP200XmlHepler.class);
	
	private static final String EXPORT_MODE_FULL = "FULL";
	private static final String EXPORT_MODE_OP = "OP";
	private static final String RCP200 = "RCP200";
	private static final String PLUGIN = "PLUGIN";
	private static final String FILE = "FILE";
	
	/**
	 * Boolean.getBoolean is true only when the system property rcp200 equals "true", ignoring
	 * case; any other value, or no value, leaves the helper inactive.
	 */
	public static final boolean isRCP200 = Boolean.getBoolean("rcp200");
	
	// override value by system property using -Drcp200.xmldir
	private static final String DEFAULT_XML_DIR = "/usr/local/isolo/.iControlSolo/service/xml/";
	 
	/**
	 * Null when inactive; the isRCP200 test placed before each XML_DIR.exists() call keeps the
	 * public methods from dereferencing it.
	 */
	private static File XML_DIR;
	
	static
	{
		if (isRCP200)
		{
			// Create the xml dir, if needed
			String dir = System.getProperty("rcp200.xmldir");
			if(dir == null)
			{
				dir = DEFAULT_XML_DIR;
			}
			XML_DIR = new File(dir);
			if ( !XML_DIR.exists())
			{
				// mkdir creates only the last path element, so with a missing parent the directory
				// stays absent and both public methods later just log a warning.
				XML_DIR.mkdir();
			}
		}
		else
		{
			XML_DIR = null;
		}
	}
	
	public static void exportXml(Class<?> clazz, String cardName)
	{
		if(log.isDebugEnabled())
		{
			log.debug("exportXml [" + clazz + ", " + cardName + "]");
		}
		
		// Only if RCP200
		if (isRCP200 && XML_DIR.exists())
		{
			// FrameworkUtil.getBundle gives null for a class not loaded from a bundle, which leads
			// to the error branch.
			Bundle bundle = FrameworkUtil.getBundle(clazz);
			if(bundle != null)
			{
				// Two files per call, one per mode; each is skipped if its versioned copy already
				// exists.
				exportXml(bundle, cardName, EXPORT_MODE_FULL);
				exportXml(bundle, cardName, EXPORT_MODE_OP);
			}
			else
			{
				log.error("Unable to get OSGI plugin for class " + clazz + ". No XML files could be exported to " + XML_DIR);
			}
		}
		else
		{
			log.warn("exportXml.. Noting to export. Check input parameters:" + clazz + ", " + cardName);
		}
	}

	public static String importXml(Class<?> clazz, String cardName, String command)
	{
		if(log.isDebugEnabled())
		{
			log.debug("importXml [" + clazz + ", " + cardName + ", " + command + "]");
		}
		
		// Only if RCP200
		if (command != null && isRCP200 && XML_DIR.exists())
		{
			Bundle bundle = FrameworkUtil.getBundle(clazz);
			if(bundle != null)
			{
				// e.g. RCP200:PLUGIN:FULL
				String[] split = command.split(":");
				// The first token is compared ignoring case and the second exactly, so
				// "rcp200:PLUGIN:OP" selects a plugin copy while "RCP200:plugin:OP" falls through
				// to null; tokens after the third are ignored.
				if(split.length >= 3 && split[0].equalsIgnoreCase(RCP200))
				{
					if(split[1].equals(PLUGIN))
					{
						// Reads the copy that exportXml wrote: card abc, bundle version 1.2.0 and
						// mode OP give abc_1.2.0_OP.xml.
						return getFilePlugin(bundle, cardName, split[2]);
					}
					else if(split[1].equals(FILE))
					{
						// Reads fileName.xml straight from XML_DIR, with no card or version in the
						// name.
						return getFile(bundle, cardName, split[2]);
					}
				}
			}
			else
			{
				log.error("Unable to get OSGI plugin for class " + clazz + ". No XML files could be imported from " + XML_DIR);
			}
		}
		else
		{
			log.warn("importXml.. Noting to import. Check input parameters:" + clazz + ", " + cardName + ", " + command);
		}
		
		return null;
	}
	
	/**
	 * Copies the bundle resource /xml/<fileName>.xml to <cardName>_<version>_<fileName>.xml in
	 * XML_DIR.
	 */
	private static void exportXml(Bundle bundle, String cardName, String fileName)
	{
		String outputFilename = cardName + "_" + bundle.getVersion().toString() + "_" + fileName +".xml";

		// Because the name carries the bundle version, the first export for a card and version is
		// kept, and a newer bundle version writes a fresh file.
		File file = new File(XML_DIR, outputFilename);
		
		// Don't do anything if the file already exists
		if(file.exists())
		{
			return;
		}
		
		String inputUrl = "/xml/" + fileName +".xml";

		// Get the InputStream
		URL url = bundle.getResource(inputUrl);
		
		if(url != null)
		{
			InputStream inputStream = null;
			byte[] result = null;
			
			try
			{
				inputStream = url.openStream();
				result = readInputStream(inputStream);
			}
			catch(IOException e)
			{
				log.error("Error reading input stream from the plugin", e);
			}
			
			// The stream is closed whether or not the read failed, and before any writing starts.
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(IOException e)
				{
					log.error("Error closing input stream", e);
				}
			}
			
			// No file is written if opening the resource or sizing its buffer threw.
			if(result != null)
			{
				FileOutputStream out = null;
				try
				{
					out = new FileOutputStream(file);
					out.write(result);
					out.flush();
				}
				catch(IOException e)
				{
					log.error("Error writing file", e);
				}
				if(out != null)
				{
					try
					{
						out.close();
					}
					catch(IOException e)
					{
						log.error("Error writing file", e);
					}
				}
				
			}
		}
		else
		{
			log.warn("The Input file " + fileName +" Doesn't exist in the resources");
		}
	}
		
	private static String getFilePlugin(Bundle bundle, String cardName, String fileName)
	{
		String inputFilename = cardName + "_" + bundle.getVersion().toString() + "_" + fileName + ".xml";
		return readXmlFile(inputFilename);
	}
	
	private static String getFile(Bundle bundle, String cardName, String fileName)
	{
		String inputFilename = fileName + ".xml";
		return readXmlFile(inputFilename);
	}

	/**
	 * A missing file and a read failure both end in the error log and a null return; bytes that
	 * were found are cropped to one line.
	 */
	private static String readXmlFile(String fileName)
	{
		if(log.isDebugEnabled())
		{
			log.debug("readXmlFile: " + fileName);
		}

		FileInputStream inputStream = null;
		byte[] result = null;
		
		try
		{
			// Get the InputStream
			File file = new File(XML_DIR, fileName);
			if (file.exists())
			{
				inputStream = new FileInputStream(file);
				result = readInputStream(inputStream);
			}
		}
		catch (IOException e)
		{
			log.error("Error reading input stream: " + fileName, e);
		}
		
		if(inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch(IOException e)
			{
				log.error("Error closing input stream: " + fileName, e);
			}
		}

		if(result != null)
		{
			return getCroppedXml(result);
		}
		
		log.error("readXmlFile. Not data found in the file: " + fileName);
		return null;
	}
	
	/**
	 * Sizes the buffer from available() and grows it while the stream still reports more than one
	 * byte, so the length follows what available() and read report.
	 */
	private static byte[] readInputStream(InputStream inputStream)
	{
		byte[] result = null;
		
		try
		{
			result = new byte[inputStream.available()];
			// The read of the bytes could be split into several calls..
			int currentPos = 0;
			while(true)
			{
				int len = result.length - currentPos;				
				int read = inputStream.read(result, currentPos, len);
				
				// A short read crops the buffer to what arrived: with 10 bytes expected from
				// position 0 and 6 read, the new length is 10 - 10 + 6 = 6.
				if(read != len)
				{
					// We haven't read what was expecting
					// Therefore we should crop the result
					result = resizeArray(result, result.length - len + read);
				}
				
				// The next read starts right after the bytes kept so far.
				currentPos = result.length;
				
				// Leave one last char in the buffer
				if(inputStream.available() > 1)
				{
					// There is more to read, create an other buffer
					result = resizeArray(result, result.length + inputStream.available());
				}
				else
				{
					break;
				}
			}
		}
		catch(IOException e)
		{
			log.error("Error reading input stream from the plugin", e);
		}
		
		// After an IOException the buffer is returned as it stands, or null if the first
		// available() call threw.
		return result;
	}

	/**
	 * Crops the XML declaration and line feeds from the input byte array and returns its string content
	 */
	private static String getCroppedXml(byte[] in)
	{
		// Decoded with the platform default charset.
		String out = new String(in);
		int declarationEnd = out.indexOf("?>");
		if(declarationEnd != -1)
		{
			// Everything up to and including the first "?>" is dropped: "<?xml
			// version='1.0'?>\n<a/>" becomes "\n<a/>", then "<a/>" below.
			out = out.substring(declarationEnd+2);
		}
		// Only line feeds are removed; carriage returns and other whitespace stay.
		out = out.replace("\n", "");
		return out;
	}

	private static byte[] resizeArray(byte[] array, int newSize)
	{
		byte[] result = new byte[newSize];
		// Copies the shorter of the two lengths, so shrinking truncates and growing leaves zero
		// bytes at the end.
		System.arraycopy(array, 0, result, 0, array.length < newSize ? array.length : newSize);
		return result;
	}
}
