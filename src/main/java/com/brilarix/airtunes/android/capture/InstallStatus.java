/*
 * Tracks install attempts in a one-line status file under the app's data directory, written as
 * "state version attempts", for example "Try JB 1". beginAttempt reads the file again, refuses to
 * run once the state is OK, and allows at most two attempts, saving TRY with the raised count each
 * time. Without a file, the state is null, attempts is zero and the version is guessed from the
 * release string. saveStatus creates the directory and file through the root shell on the first
 * write, then overwrites the line and updates the fields.
 */
package com.brilarix.airtunes.android.capture;

import android.os.Build;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.RootManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public final class InstallStatus
{
    final Logger logger = Loggers.getLogger(getClass());

    private static final File appDataDir = new File("/data/data/com.brilarix.airtunes.android");
    private static final File installDir = new File(appDataDir, "install");
    private static final File statusFile = new File(installDir, "status.at");

    enum InstallState
    {
        TRY("Try"),
        TRYING("Trying"),
        OK("OK");
        
        private final String label;
        
        InstallState(String label)
        {
            this.label = label;
        }
        
        @Override
        public final String toString()
        {
            return label;
        }
    }

    private enum AndroidVersion
    {
        ICS,
        JB,
    }

    private volatile InstallState state;
    private volatile AndroidVersion androidVersion;
    volatile int attempts;

    private final RootManager shell;

    public InstallStatus(RootManager shellProxy)
    {
        this.shell = shellProxy;
    }

    /**
     * The version comes from the androidVersion field, which readStatus sets; before any read it
     * is null.
     */
    private String describe(InstallState state, int attempts)
    {
        return state + " " + androidVersion + " " + attempts;
    }

    public static void deleteStatus()
    {
        statusFile.delete();
    }

    private void readStatus() throws IOException
    {
        String statusString = readStatusLine();
        if (statusString != null)
        {
            String[] parts = statusString.split(" ");
            // Labels are upper-cased to match constant names, so "Trying" becomes TRYING. A line
            // with fewer than three parts throws ArrayIndexOutOfBoundsException, and a count that
            // is not a number throws NumberFormatException.
            this.state = InstallState.valueOf(parts[0].toUpperCase());
            this.androidVersion = AndroidVersion.valueOf(parts[1].toUpperCase());
            this.attempts = Integer.valueOf(parts[2]);
        }
        else
        {
            this.state = null;
            // Releases starting with "4.0" count as ICS, and every other release counts as JB.
            this.androidVersion = Build.VERSION.RELEASE.startsWith("4.0") ? AndroidVersion.ICS : AndroidVersion.JB;
            this.attempts = 0;
            logger.info("Set status to defaults {}", this);
        }
    }

    private String readStatusLine() throws IOException
    {
        if (statusFile.exists())
        {
            BufferedReader reader = new BufferedReader(new FileReader(statusFile));
            try
            {
                // Only the first line is read; an empty file gives null, the same as no file.
                String statusString = reader.readLine();
                logger.warn("Read status string '{}'", statusString);
                return statusString;
            }
            finally
            {
                IOUtils.closeQuietly(reader);
            }
        }
        return null;
    }

    final void saveStatus(InstallState state, int attempts) throws IOException
    {
        if (!statusFile.exists())
        {
            FileUtils.forceMkdir(installDir);
            // The directory gets 777 and the file 666, which opens both to every user.
            shell.chmodFile(installDir, "777");
            FileUtils.touch(statusFile);
            shell.chmodFile(statusFile, "666");
        }

        BufferedWriter writer = new BufferedWriter(new FileWriter(statusFile));
        try
        {
            String status = describe(state, attempts);
            writer.write(status);
            logger.warn("Saved new install status '{}'", status);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
        // The fields change only after the write succeeds, so a write that throws leaves them as
        // they were.
        this.state = state;
        this.attempts = attempts;
    }

    public final boolean beginAttempt() throws IOException
    {
        readStatus();

        if (state == InstallState.OK)
        {
            throw new IllegalStateException("Install attempted when status is OK");
        }

        // With attempts at 0 this saves TRY 1, and at 1 it saves TRY 2; from 2 onward it returns
        // false without writing.
        if (this.attempts < 2)
        {
            this.saveStatus(InstallState.TRY, ++this.attempts);
            return true;
        }

        return false;
    }

    public final boolean isInstalled()
    {
        boolean installed = false;
        try
        {
            this.readStatus();
            installed = (this.state == InstallState.OK);
        }
        catch (IOException ignored)
        {
        }
        return installed;
    }

    @Override
    public final String toString()
    {
        return this.describe(this.state, this.attempts);
    }

}
