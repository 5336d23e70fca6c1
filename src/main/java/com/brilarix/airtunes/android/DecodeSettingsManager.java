/*
 * Saves two decode-related system properties and later puts them back. saveDecodeProps reads each
 * property, and when it holds a value other than empty or "false" it stores that value in
 * preferences and sets the property to "false" through the root shell. restoreDecodeProps writes
 * any stored value back and removes it from preferences. The preferences entry therefore marks a
 * property that was switched off and still needs restoring, so a save has to happen before a
 * restore has anything to do. Both public methods close the shell when they finish.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilarix.airtunes.Loggers;

import java.io.IOException;

import org.slf4j.Logger;

public final class DecodeSettingsManager
{    
    private final Logger logger = Loggers.getLogger(getClass());
    private final Context context;
    private final RootManager shell = new RootManager();

    public DecodeSettingsManager(Context context)
    {
        this.context = context;
    }

    private void restoreProperty(String key)
    {
        SharedPreferences prefs = getPreferences();
        String value = prefs.getString(key, null);
        if (value != null)
        {
            logger.warn("Restoring {} to {}", key.charAt(0), value);
            try
            {
                shell.setProperty(key, value);
            }
            catch (IOException ioe)
            {
                logger.error("Unable to restore prop", ioe);
            }
            prefs.edit().remove(key).commit();
        }
    }

    private boolean storeProperty(SharedPreferences prefs, String key)
    {
        String value = SystemPropertyReader.getProperty(key);
        // An empty value, or "false" in any letter case, means there is nothing to save, so
        // nothing is stored and the method returns false.
        if (value.length() > 0 && !value.equalsIgnoreCase("false"))
        {
            logger.warn("{} is {}", key.charAt(0), value);
            try
            {
                prefs.edit().putString(key, value).commit();
                shell.setProperty(key, "false");
                return true;
            }
            catch (IOException ioe)
            {
                logger.error("Unable to set prop", ioe);
            }
        }
        return false;        
    }

    private SharedPreferences getPreferences()
    {
        return new EncryptedSharedPreferences(context.getSharedPreferences("shared", android.content.Context.MODE_MULTI_PROCESS));
    }

    public synchronized boolean saveDecodeProps()
    {
        SharedPreferences prefs = getPreferences();
        boolean modified = storeProperty(prefs, "lpa.decode");
        // The non-short-circuit |= makes sure the second property is always processed, even when
        // the first one was already modified.
        modified |= storeProperty(prefs, "tunnel.decode");
        shell.closeShell();
        return modified;
    }

    public synchronized void restoreDecodeProps()
    {
        restoreProperty("lpa.decode");
        restoreProperty("tunnel.decode");
        shell.closeShell();
    }

}
