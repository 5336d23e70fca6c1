/*
 * Single shared hub for audio capture. It holds one lazily built captor per CaptureType, in
 * registration order, and picks the active captor from the type stored in app preferences. Start
 * and stop therefore act on whatever type activation last saved, because the stored type is read
 * again on every lookup rather than cached. Activation runs through the activator task, which sets
 * outcome and phase and then calls the completion callback. UnloadTask walks the same map.
 */
package com.brilarix.airtunes.android.capture;

import android.content.Context;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;
import com.brilarix.airtunes.android.AppPreferences;
import com.brilarix.airtunes.android.Callback;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.acra.ACRA;
import org.slf4j.Logger;

//This is a Singleton pattern, implemented in the Enum way
public enum CaptureManager
{
    //Enumerated Singleton
    INSTANCE;

    public final Logger logger = Loggers.getLogger(getClass());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(null, true));
    public volatile Phase phase = Phase.READY;
    /**
     * Must hold a callback before the activator runs; ActivationTask calls it with the final
     * outcome.
     */
    public final AtomicReference<Callback<Outcome>> completion = new AtomicReference<Callback<Outcome>>();

    public static final Captor createPatchCaptor(Context context)
    {
        return new MemPatchAudioCaptor(context);
    }
    
    public static final Captor createRsCaptor(Context context)
    {
        return new RSCAudioCaptor(context);
    }
    
    /**
     * Insertion order decides the order in which activation probes the captors.
     */
    public final Map<CaptureType, Lazy<Captor>> captors = Collections.synchronizedMap(new LinkedHashMap<CaptureType, Lazy<Captor>>());
    
    public static CaptureType getConfiguredType()
    {
        CaptureType type = null;
        // A missing "type" key gives null, and a stored string that matches no type makes
        // fromValue throw IllegalArgumentException.
        String storedType = AppPreferences.INSTANCE.getPrefs().getString("type", null);
        if (storedType != null)
        {
        	type = CaptureType.fromValue(storedType);
        }
        return type;
    }
    /**
     * An IOException from the check, or no captor registered for the configured type, counts as
     * not loaded.
     */
    final boolean isActive()
    {
    	boolean loaded = false;
    	try
    	{
    		Captor active = getActiveCaptor();
    		loaded = active != null && active.isLoaded();
    	}
    	catch ( IOException ex)
    	{
    		logger.error("Unable to check if active captor is loaded", ex);
        	loaded = false;
    	}
        return loaded;
    }
    
    public synchronized final void startCapture(final CaptureParams params) throws IOException
    {
        Captor active = this.getActiveCaptor();
        if (active == null)
        {
            logger.warn("No configured captor when starting capture. May be using legacy (HW/Flinger) capture");
            // The error is reported silently through ACRA and the method returns without throwing,
            // so the caller sees no failure.
            ACRA.getErrorReporter().handleSilentException(new Exception("captor is null when startCapturing"));
            return;
        }    	
        active.startCapture(params);
    }
    
    public synchronized final void stopCapture()
    {
    	Captor active = this.getActiveCaptor();
        if (active != null)
        {
        	active.stop();
        }    	
    }

	public final boolean isActivated()
	{
        return phase == Phase.ACTIVATING;
	}

    public final Captor getActiveCaptor()
    {
        CaptureType type = CaptureManager.getConfiguredType();
        // A null type finds no entry here, so with nothing configured this returns null.
        Lazy<Captor> captor = this.captors.get(type);
        return captor == null ? null : captor.get();
    }

    public final Runnable activator = new ActivationTask(this);

    /**
     * Result of the last activation, written by ActivationTask before the phase becomes COMPLETE.
     */
    public volatile Outcome outcome;

    public static enum Outcome
    {
        SUCCESS,
        NOT_ROOTED,
        FAILED,
        RSC_REBOOT,
    }

    public static enum Phase
    {
        READY,
        ACTIVATING,
        COMPLETE
    }
}
