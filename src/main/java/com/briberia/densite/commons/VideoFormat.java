/*
 * Fixed video formats, each holding pixels per line, a horizontal line count and a sampling time,
 * which three getters return unchanged.
 */
package com.briberia.densite.commons;

public enum VideoFormat
{
	SD525(1716,525,27.0),
	SD625(1728,625,27.0),
	HD720P_24(4125,750,74.19),
	HD720P_25(3960,750,74.25),
	HD720P_30(3300,750,74.25), 
	HD720P_50(1980,750,74.25),
	HD720P_60(1650,750,74.17582417582419),
	HD1080I_50(2640,1125,74.25),
	HD1080I_60(2200,1125,74.17582417582419),
	HD1080P_24(2750,1125,74.19),
	HD1080P_25(2640,1125,74.25),
	HD1080P_30(2200,1125,74.25),
	HD1080P_50(2640,1125,74.25),
	HD1080P_60(2200,1125,74.17582417582419),
	HD1080PSF_24(2750,1125,74.25);
	
	private int pixelsPerLine;
	private int nbrHLines;
	private double samplingTime;
	
	/**
	 * The second argument is stored as nbrHLines and read back by getHLineCount; each value goes
	 * to its own field, so the order of assignment does not matter.
	 */
	private VideoFormat(int pixelsPerLine, int nbrHorizontalLines, double samplingTime)
	{
		this.pixelsPerLine = pixelsPerLine;
		this.samplingTime = samplingTime;
		this.nbrHLines = nbrHorizontalLines;
	}
	
	public int getPixelsPerLine()
	{
		return pixelsPerLine;
	}

	public int getHLineCount()
	{
		return nbrHLines;
	}

	public double getSamplingTime()
	{
		return samplingTime;
	}
}
