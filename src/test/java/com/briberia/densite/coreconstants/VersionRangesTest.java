/*
 * Checks numeric part comparison and smallest-gap range matching.
 */
package com.briberia.densite.coreconstants;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionRangesTest
{
	@Test
	public void compareReadsPartsAsNumbers()
	{
		// Parts compare as numbers, so 10 beats 9.
		assertEquals(1, new VersionNumber("7.10").compare(new VersionNumber("7.9")));
		assertEquals(-1, new VersionNumber("7.9").compare(new VersionNumber("7.10")));
		// Spaces are trimmed, and a missing third part counts as 0.
		assertEquals(0, new VersionNumber(" 7.2 ").compare(new VersionNumber("7.2.0")));
	}

	@Test
	public void matchesGivesTheSmallestGap()
	{
		VersionRanges ranges = new VersionRanges("7.0.0-7.9.9, 7.2.0 - 7.3.0,8.1.0");
		assertEquals(5, ranges.matches(new VersionNumber("7.2.5")));
		// 7.3.0 has gap 3000 in the first range and 7003000 - 7002000 = 1000 in the second.
		assertEquals(1000, ranges.matches(new VersionNumber("7.3.0")));
		assertEquals(0, ranges.matches(new VersionNumber("8.1.0")));
		assertEquals(-1, ranges.matches(new VersionNumber("8.1.1")));
		assertEquals(-1, ranges.matches(new VersionNumber("6.9.9")));
	}
}
