/*
 * Checks a unit label and the fixed line, pixel and sampling figures of one video format; the last
 * compare allows no tolerance.
 */
package com.briberia.densite.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VideoFormatTest
{
	@Test
	public void labelsAndTimings()
	{
		assertEquals("\u00B5sec", Units.MICROSEC.getLabel());
		assertEquals(2200, VideoFormat.HD1080P_60.getPixelsPerLine());
		assertEquals(1125, VideoFormat.HD1080P_60.getHLineCount());
		assertEquals(74.17582417582419, VideoFormat.HD1080P_60.getSamplingTime(), 0);
	}
}
