package com.brilarix.airtunes;

/** Exception indicating that a username/password is required for access */
public final class PasswordRequiredException extends AirTunesException
{
	final String username;

	final String password;

	/**
	 * Both values are stored as given, null included, and the message never changes.
	 */
	public PasswordRequiredException(String username, String password)
	{
		super("Password required");

		this.username = username;
		this.password = password;
	}
}
