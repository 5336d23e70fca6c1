package com.brilarix.airtunes;

import com.brilarix.airtunes.android.Md5Hasher;

public final class FileNames
{
	/**
	 * The MD5 hex of the key: the same key always gives the same 32 characters, which are safe in a
	 * file name and end the name of the file cached under that key.
	 */
	public static String toFileName(String key)
	{
		return Md5Hasher.computeMd5(key);
	}
}
