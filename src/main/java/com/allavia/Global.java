package com.allavia;

/**
 * Process-wide values set at startup and read when building requests.
 */
public class Global {

	/** ISO 4217 code of the default locale's currency, set in Allavia.onCreate. */
	public static String Currency;
}
