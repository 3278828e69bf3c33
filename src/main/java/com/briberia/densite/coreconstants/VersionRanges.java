package com.briberia.densite.coreconstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Comma-separated version ranges, such as "7.0.0-7.9.9,8.1.0": low-high, both ends included, or
 * one version alone.
 */
public class VersionRanges
{
	private final List<VersionNumber[]> ranges = new ArrayList<VersionNumber[]>();

	public VersionRanges(String versions)
	{
		for (String item : versions.split(","))
		{
			String[] bounds = item.split("-");
			VersionNumber low = new VersionNumber(bounds[0]);
			VersionNumber high = bounds.length > 1 ? new VersionNumber(bounds[1]) : low;
			ranges.add(new VersionNumber[] { low, high });
		}
	}

	/**
	 * @return -1 when no range holds the version, else the smallest distance from the low end of
	 * a range that holds it to the version
	 */
	public long matches(VersionNumber version)
	{
		long gap = -1;
		for (VersionNumber[] range : ranges)
		{
			if (version.compare(range[0]) >= 0 && version.compare(range[1]) <= 0)
			{
				long tmpGap = version.value() - range[0].value();
				if (gap == -1 || tmpGap < gap)
				{
					gap = tmpGap;
				}
			}
		}
		return gap;
	}
}
