/*
 * Unloads every registered captor, which also builds any captor not yet created, and logs and
 * skips a failure so the rest still get unloaded.
 */
package com.brilarix.airtunes.android.capture;

public final class UnloadTask implements Runnable
{
    private final CaptureManager manager;

    public UnloadTask(CaptureManager mgr)
    {
        this.manager = mgr;
    }

	@Override
	public final void run() {
		CaptureManager mgr = this.manager; 
        for (Lazy<Captor> cap : mgr.captors.values())
        {
            try
            {
                cap.get().unload();
            }
            catch (Exception ex)
            {
                mgr.logger.warn("Error when unloading captor {}. Message: {}", mgr.captors.getClass(), ex.getMessage());
            }
        }
	}
    
}
