/*
 * Holds the artist, album and track text of a track, plus optional raw bytes. The constructors
 * trim each text field and store an empty string for null, so equals, hashCode and toString never
 * see null text. Equality and hashing use only the three strings, not the byte data.
 */
package com.brilarix.airtunes;

public final class TrackInfo
{
	public final String artist;
	public final String album;
	public final String track;
	final byte[] data;

	public TrackInfo(String artist, String album, String track)
	{
		this(artist, album, track, null);
	}

	public TrackInfo(String artist, String album, String track, byte[] data)
	{
		this.artist = artist != null ? artist.trim() : "";
		this.album = album != null ? album.trim() : "";
		this.track = track != null ? track.trim() : "";
		this.data = data;
	}

	private static boolean equalsOrBothNull(String str1, String str2)
	{
		if(str1 == null || str2 == null)
			return (str1 == str2);
		else
			return str1.equals(str2);
	}

	/**
	 * The track title is ignored, so two tracks from the same album by the same artist match.
	 */
	public boolean matchesArtistAlbum(TrackInfo other)
	{
		return other != null &&
				(equalsOrBothNull(this.artist, other.artist) &&
				equalsOrBothNull(this.album, other.album));
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;

		if(o == null || this.getClass() != o.getClass())
			return false;

		TrackInfo trackInfo = (TrackInfo) o;

		// The byte data is left out, so two objects with the same text but different data are
		// equal.
		return album.equals(trackInfo.album) && artist.equals(trackInfo.artist) && track.equals(trackInfo.track);
	}

	@Override
	public int hashCode()
	{
		// The fields are folded in album, artist, track order with a multiplier of 31, which
		// matches the fields equals compares.
		int result = 31 + album.hashCode();
		result = 31 * result + artist.hashCode();
		result = 31 * result + track.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		return "artist=" + artist + " album=" + album + " track=" + track;
	}
}
