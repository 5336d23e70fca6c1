package com.brilarix.airtunes;

/**
 * Represents a protocol version with up to three numeric parts.
 */
public final class ProtocolVersion implements Comparable
{
	public static final ProtocolVersion VERSION_ZERO = new ProtocolVersion("0");
	public static final ProtocolVersion VERSION_4_3 = new ProtocolVersion("4.3");
	public static final ProtocolVersion VERSION_4_4 = new ProtocolVersion("4.4");
	public static final ProtocolVersion VERSION_5_0 = new ProtocolVersion("5.0");
	public static final ProtocolVersion VERSION_8_0 = new ProtocolVersion("8.0");

	/**
	 * The first component of the version number.
	 */
	private final int major;

	/**
	 * The second component of the version number.
	 */
	private final int minor;

	/**
	 * The third component of the version number. Zero if no third part
	 * is contained in the version information.
	 */
	private final int patch;

	/**
	 * Instantiates a new protocol version.
	 *
	 * @param version Version string, example: 4.3
	 */
	public ProtocolVersion(String version)
	{
		super();
		int[] parts = parseParts(version);
		major = parts[0];
		minor = parts[1];
		patch = parts[2];
	}

	/**
	 * Parse parts of given version and throw to array.
	 * @param version AirTunes protocol version
	 * @return Array of parsed parts (maximum = 3)
	 */
	private static int[] parseParts(String version)
	{
		// Missing parts stay zero, so "4" equals "4.0.0"; any parts after the third are ignored.
		int[] result = new int[3];
		try {
			// A null version throws NullPointerException here, since only NumberFormatException is
			// caught.
			String[] parts = version.split("\\.");
			for (int i = 0; i < parts.length && i < 3; i++)
			{
				// A non-numeric part stops parsing, so "4.x.2" gives 4.0.0: earlier parts keep
				// their values and the rest stay zero.
				result[i] = Integer.valueOf(parts[i]);
			}
		}
		catch (NumberFormatException e)
		{
			// Parts that cannot be parsed stay zero
		}

		return result;
	}

	/**
	 * Compare with another protocol version
	 *
	 * @param version The other protocol version
	 * @return <code>0</code> for equal, <code>> 0</code> version > the given
	 *         version. <code>< 0</code> version < the given version.
	 */
	public int compareVersion(ProtocolVersion version)
	{
		if(version == null)
		{
			// Null sorts below every version.
			return 1;
		}
		if(this.major != version.major)
		{
			return this.major - version.major;
		}
		if(this.minor != version.minor)
		{
			return this.minor - version.minor;
		}
		if(this.patch != version.patch)
		{
			return this.patch - version.patch;
		}
		return 0;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object obj)
	{
		// Throws ClassCastException for any argument that is not a ProtocolVersion.
		return compareVersion((ProtocolVersion) obj);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ProtocolVersion)
		{
			ProtocolVersion other = (ProtocolVersion) obj;
			return (this.major == other.major && this.minor == other.minor && this.patch == other.patch);
		}
		return false;
	}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Example: for "4.3", 31 + 4 = 35, then 35 * 31 + 3 = 1088, then 1088 * 31 + 0 = 33728.
		int hash = 31;
		hash = hash + major;
		hash = 31 * hash + minor;
		hash = 31 * hash + patch;
		return hash;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Always prints three parts, so "4.3" prints as 4.3.0.
		StringBuilder b = new StringBuilder();
		b.append(major);
		b.append('.');
		b.append(minor);
		b.append('.');
		b.append(patch);
		return  b.toString();
	}
}
