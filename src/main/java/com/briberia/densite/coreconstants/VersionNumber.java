package com.briberia.densite.coreconstants;

/**
 * A version of dot-separated whole numbers, such as "7.02.05". A missing part counts as 0.
 */
public class VersionNumber
{
	private final int[] parts;

	public VersionNumber(String version)
	{
		String[] split = version.trim().split("\\.");
		parts = new int[split.length];
		for (int i = 0; i < split.length; i++)
		{
			parts[i] = Integer.parseInt(split[i].trim());
		}
	}

	/**
	 * @return 1 when this version is greater, 0 when equal, -1 when smaller
	 */
	public int compare(VersionNumber other)
	{
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++)
		{
			if (part(i) != other.part(i))
			{
				return part(i) > other.part(i) ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * The first three parts as one number, each part weighing 1000 times the next.
	 */
	long value()
	{
		return (part(0) * 1000L + part(1)) * 1000L + part(2);
	}

	private int part(int i)
	{
		return i < parts.length ? parts[i] : 0;
	}
}
