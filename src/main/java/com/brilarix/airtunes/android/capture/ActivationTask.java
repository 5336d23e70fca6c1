/*
 * Works out which capture method can be used and reports the result to the manager's completion
 * callback. If a type is already configured and its captor reports loaded, that counts as success
 * without probing anything. Otherwise each registered captor is asked for its status in the map's
 * insertion order: the first OK captor becomes the stored type, and a REBOOT status stops the
 * search. The outcome is written to the manager, the phase is set to COMPLETE, and then the
 * callback runs, so a callback must be set before this task runs.
 */
package com.brilarix.airtunes.android.capture;

import com.brilarix.airtunes.android.AppPreferences;
import com.brilarix.airtunes.android.RootAccessException;

final class ActivationTask implements Runnable
{
    private final CaptureManager manager;
    
    ActivationTask(CaptureManager mgr)
    {
        this.manager = mgr;
    }

	@Override
	public final void run()
	{
		CaptureManager mgr = this.manager; 
        CaptureManager.Outcome outcome = CaptureManager.Outcome.FAILED;
        CaptureType type = CaptureManager.getConfiguredType();
        if (type != null)
        {
            if (mgr.isActive())
            {
            	outcome = CaptureManager.Outcome.SUCCESS;
            } 
            else
            {
            	type = null;
            }
        }
        if (type == null)
        {
            try
            {
                for (Lazy<Captor> cap : mgr.captors.values())
                {
                    final int status = cap.get().getStatus();
                    if (status == Captor.CaptureState.OK)
                    {
                    	type = cap.get().getCaptureType();
                    	outcome = CaptureManager.Outcome.SUCCESS;
                        break;
                    }
                    else if (status == Captor.CaptureState.REBOOT)
                    {
                    	outcome = CaptureManager.Outcome.RSC_REBOOT;
                        break;
                    }
                }
                // When no captor reported OK, type is still null here and null is passed on.
                AppPreferences.INSTANCE.setType(type);            	
            }
            catch (RootAccessException ex)
            {
                mgr.logger.warn("Device is not rooted");
                outcome = CaptureManager.Outcome.NOT_ROOTED;
            }
        }
        mgr.outcome = outcome;
        synchronized (mgr.phase)
        {
        	mgr.phase = CaptureManager.Phase.COMPLETE;
        	mgr.completion.get().accept(outcome);
        }
	}
}
