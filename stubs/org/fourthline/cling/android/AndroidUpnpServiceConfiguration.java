package org.fourthline.cling.android;

import com.brilarix.airtunes.android.NetworkUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * Stand-in for Cling's Android glue, on jUPnP: the stack uses the device's own address
 * (NetworkUtils.getLocalAddress()) and its interface alone, with ports the system picks, and an
 * HTTP server of its own.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected void discoverNetworkInterfaces() throws InitializationException {
                try {
                    InetAddress address = NetworkUtils.getLocalAddress();
                    NetworkInterface iface = address == null ? null : NetworkInterface.getByInetAddress(address);
                    if (iface != null) {
                        // Keeps at most the interface of NetworkUtils.getLocalAddress(), where
                        // Cling's factory takes every usable interface of the system.
                        networkInterfaces.add(iface);
                    }
                } catch (Exception e) {
                    throw new InitializationException("Unable to find the local network interface", e);
                }
            }

            @Override
            protected void discoverBindAddresses() {
                if (!networkInterfaces.isEmpty()) {
                    bindAddresses.add(NetworkUtils.getLocalAddress());
                }
            }

            @Override
            public int getMulticastResponsePort() {
                // Always 0, whatever port the constructor was given, whereas the library's factory
                // returns that port.
                return 0;
            }
        };
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new JettyContainer(), networkAddressFactory.getStreamListenPort()));
    }

    @Override
    public StreamClient<?> createStreamClient() {
        return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    /**
     * Multicasts go out on the interface of the local address only.
     */
    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
        return new DatagramIOImpl(new DatagramIOConfigurationImpl()) {
            @Override
            public synchronized void init(InetAddress bindAddress, int bindPort, Router router, DatagramProcessor datagramProcessor) throws InitializationException {
                super.init(bindAddress, bindPort, router, datagramProcessor);
                try {
                    socket.setNetworkInterface(NetworkInterface.getByInetAddress(bindAddress));
                } catch (Exception e) {
                    throw new InitializationException("Unable to send multicasts from " + bindAddress, e);
                }
            }
        };
    }
}
