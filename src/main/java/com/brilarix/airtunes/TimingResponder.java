package com.brilarix.airtunes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import com.brilarix.airtunes.PacketHeaders.NtpTimestamp;

import org.slf4j.Logger;

final class TimingResponder extends Thread
{
	private final Logger logger = Loggers.getLogger(getClass());

	private final NanoClock clock;
	private final DatagramSocket socket;

	public TimingResponder(NanoClock clock, DatagramSocket socket)
	{
		this.clock = clock;
		setName("TimingResponder");
		this.socket = socket;
	}

	@Override
	public void run()
	{
		// One 32-byte packet is reused. Each request is rewritten in place and sent back to the
		// address it came from.
		DatagramPacket packet = new DatagramPacket(new byte[32], 32);

		while(true)
		{
			try
			{
				socket.receive(packet);
			}
			catch(IOException e)
			{
				// A receive failure, such as a closed socket, ends the thread.
				break;
			}

			// Taken right after receive, so it marks arrival and leaves out processing time.
			long receiveTime = clock.currentNanos();
			byte[] data = packet.getData();
			int type = data[1] & 0xFF;

			// Only timing requests are answered
			if(type != 210)
			{
				logger.error("Unrecognised payload type {}\n", type);
				continue;
			}

			// The response is derived directly from the request
			data[1] = (byte) 0xD3;

			// Copy "transmit" timestamp in request to "reference" timestamp so the AP
			// client can synchronize
			System.arraycopy(data, 24, data, 8, 8);

			// Copy our local receive time to "receive" timestamp in response
			NtpTimestamp.write(receiveTime, data, 16);

			// Set response "transmit" timestamp as current time
			NtpTimestamp.write(clock.currentNanos(), data, 24);

			try
			{
				socket.send(packet);
			}
			catch(IOException e)
			{
				logger.error("Unable to send timing response packet", e);
				// A send failure also ends the thread, and no further requests are answered.
				break;
			}
		}
	}
}
