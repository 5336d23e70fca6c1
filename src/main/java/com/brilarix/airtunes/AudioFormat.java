package com.brilarix.airtunes;

/**
 * PCM layout of an audio stream: 44100 Hz, 2 channels and 16 bits for the stream sent to speakers.
 */
public final class AudioFormat
{
	public final int sampleRate;
	public final int channels;
	public final int bitsPerSample;

	public AudioFormat(int sampleRate, int channels, int bitsPerSample)
	{
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof AudioFormat))
			return false;
		AudioFormat other = (AudioFormat) o;
		return sampleRate == other.sampleRate && channels == other.channels && bitsPerSample == other.bitsPerSample;
	}

	@Override
	public int hashCode()
	{
		return (sampleRate * 31 + channels) * 31 + bitsPerSample;
	}

	@Override
	public String toString()
	{
		return sampleRate + "Hz/" + channels + "ch/" + bitsPerSample + "bit";
	}
}
