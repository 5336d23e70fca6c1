/*
 * Contract for one capture method: checking whether it is loaded, probing its status, starting and
 * stopping capture, unloading, and reporting which CaptureType it implements.
 */
package com.brilarix.airtunes.android.capture;

import java.io.IOException;

public interface Captor
{
    public static final class CaptureState
    {
        public static final int OK = 1;
        public static final int PENDING = 2;
        /**
         * During activation, REBOOT stops the probing and produces the RSC_REBOOT outcome.
         */
        public static final int REBOOT = 3;

        protected CaptureState() {}
    }

    void startCapture(CaptureParams params) throws IOException;

    boolean isLoaded() throws IOException;

    /**
     * @return one of the {@link CaptureState} constants.
     */
    int getStatus();

    void unload();
    
    void stop();
    
    boolean isSupported();
    
    CaptureType getCaptureType();
    
}
