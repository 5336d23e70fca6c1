/*
 * Capture methods, each tied to the string that is stored in preferences.
 */
package com.brilarix.airtunes.android.capture;

public enum CaptureType
{
	RS("RS"),
	PATCH("PATCH");
	
    public String value;
	CaptureType(String value)
	{
		this.value = value;
	}
	
    /**
     * Matching ignores case, so "rs" gives RS; null or unknown input throws
     * IllegalArgumentException.
     */
    public static CaptureType fromValue(String value)
    {
    	CaptureType result = null;
		for(CaptureType strat : CaptureType.values())
		{
			if(strat.value.equalsIgnoreCase(value))
			{
				result = strat;
				break;
			}
		}
		if(result == null)
		{
			throw new IllegalArgumentException("Unknown capture type " + value);
		}
		return result;        
    }

}
