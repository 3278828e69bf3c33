/*
 * Measurement units, each with the display label that getLabel returns; MICROSEC builds its label
 * from the micro sign followed by sec.
 */
package com.briberia.densite.commons;

public enum Units
{
	SEC("sec"),
	MILLISEC("ms"),
	MICROSEC("\u00B5"+"sec"),
	NANOSEC("ns"),
	DB("dB"),
	DBU("dBu"),
	BITS("bits"),
	LINES("Lines"),
	SAMPLES("Samples"),
	IRE("IRE"),
	MILLI_VOLT("mV"),
	DEG("Degrees"),
	PIX("Pixels"),
	MBPS("Mbps"),
	MINUTES("mins"),
	HLINES("Horizontal Lines"),

	;

	private Units(String label)
	{
		this.label = label;
	}

	private final String label;
	
	public String getLabel()
	{
		return label;
	}
}
