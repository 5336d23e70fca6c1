package com.brilarix.airtunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AirPlayReceiver;

/**
 * The RAOP rules that can break: password handling, the volume mapping and FLUSH when the stream
 * starts again.
 */
public class AirPlaySpeakerTest {
    private RtpAudioDestination destination;
    private AirPlayReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // The listener ignores destination events, because only the receiver's counters and flags
        // are checked.
        destination = new RtpAudioDestination(new DestinationListener() {
            @Override
            public void onDestinationAdded(Protocol protocol, String name) {
            }

            @Override
            public void onDestinationRemoved(Protocol protocol, String name) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        destination.shutdown();
        receiver.close();
    }

    /**
     * Builds a speaker aimed at the receiver's port. requiresPassword tells the speaker that the
     * receiver announces a password, and volume is the starting level from 0 to 1.
     */
    private AirPlaySpeaker speaker(String password, boolean requiresPassword, double volume) {
        return new AirPlaySpeaker(receiver.hostPort(), destination, InetSocketAddress.createUnresolved("127.0.0.1", receiver.getPort()),
                "127.0.0.1", destination.socket, destination.caches, password, false, requiresPassword, volume);
    }

    @Test
    public void passwordSpeakerTakesOnlyTheRightPassword() throws Exception {
        receiver = new AirPlayReceiver("Study", "secret", false);
        // With requiresPassword false, each wrong value must still end in
        // PasswordRequiredException rather than a connection.
        for (String wrong : new String[] {"", "guess"}) {
            try {
                speaker(wrong, false, 0.5).start();
                fail("connected with password '" + wrong + "'");
            } catch (PasswordRequiredException expected) {
                // the speaker refused it
            }
        }
        try {
            speaker(null, true, 0.5).start();
            fail("connected to a speaker that announces a password without one");
        } catch (PasswordRequiredException expected) {
            // refused before connecting
        }
        // "" is refused once, "guess" once bare and once with its digest; the third never reached it
        assertEquals(3, receiver.unauthorizedCount);
        // Only the right password with the announced flag reaches the recording state.
        speaker("secret", true, 0.5).start();
        assertTrue(receiver.recording);
    }

    @Test
    public void volumeMapsToDecibels() throws Exception {
        receiver = new AirPlayReceiver("Kitchen", null, false);
        AirPlaySpeaker speaker = speaker(null, false, 0.5);
        speaker.start();
        // 0.5 gives -15 dB and 1 gives 0 dB, a linear scale from -30 to 0 dB. 0 is mute, which is
        // sent as -144 rather than -30.
        assertEquals(-15.0, receiver.volume, 0.0001);
        speaker.setVolume(0);
        assertEquals(-144.0, receiver.volume, 0.0001);
        speaker.setVolume(1);
        assertEquals(0.0, receiver.volume, 0.0001);
    }

    @Test
    public void restartingTheStreamFlushesAndStopTearsDown() throws Exception {
        receiver = new AirPlayReceiver("Kitchen", null, false);
        AirPlaySpeaker speaker = speaker(null, false, 0.5);
        speaker.start();
        destination.addSpeaker(speaker.name, speaker);
        // onStart on a destination that already holds a started speaker sends exactly one FLUSH to
        // it.
        destination.onStart();
        assertEquals(1, receiver.flushCount);
        // stop ends the session with a teardown, which the receiver records.
        speaker.stop();
        assertTrue(receiver.tornDown);
    }
}
