/*
 * Runs shell commands as root through one cached su shell. The constructor opens that shell and
 * throws RootAccessException if root cannot be confirmed. The shell is created lazily and checked
 * by running id. It is dropped on a timeout, on an I/O error, or when a command asks for it, and
 * the next use opens a fresh one. The file and property helpers build a command line and hand it
 * to runCommand, which prefers the toolbox binary when it exists and otherwise runs the plain
 * command.
 */
package com.brilarix.airtunes.android;

import com.brilarix.airtunes.Loggers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

public final class RootManager {
    /**
     * Passed to su as --context when non-null; null leaves the option out.
     */
    private final String context;
    private final org.slf4j.Logger log;
    private static final File toolbox = new File("/system/bin/toolbox");
    /**
     * Checked once, when the manager is built.
     */
    private final boolean useToolbox;

    private volatile Shell shell;

    public RootManager() {
        this(null);
    }

    public RootManager(String context) {
        log = Loggers.getLogger(getClass());
        this.context = context;
        useToolbox = toolbox.exists();

        boolean root = checkRoot();
        if (!root) { throw new RootAccessException(); }

        new Exception();
    }

    /**
     * A timeout closes the shell before rethrowing, so the next getShell starts a new one.
     */
    private int executeWithRetry(Shell.Command command) throws IOException, TimeoutException {
        Shell current = getShell();
        try {
            return current.execute(command);
        } catch (TimeoutException e) {
            closeShell();
            throw e;
        }
    }

    private boolean checkRoot() {
        try { getShell(); } catch (Exception e) { return false; }
        return true;
    }

    /**
     * Creates the shell on first use and proves root by running id. A zero exit with a line
     * containing uid=0 succeeds, while output such as uid=2000 closes the shell and throws
     * RootShellException.
     */
    private Shell getShell() throws IOException, TimeoutException {
        if (shell == null) {
            try {
                if (context != null) {
                    shell = new Shell(new String[] { "su", "--context", context, "-c", "/system/bin/sh" });
                } else {
                    shell = new Shell(new String[] { "su", "-c", "/system/bin/sh" });
                }
            } catch (IOException e) {
                throw new RootShellException("Unable to exec su");
            }

            Shell.Command.CommandBuilder sb = new Shell.Command.CommandBuilder();
            sb.command = "id";
            Shell.Command command = sb.build();
            boolean success = false;
            if (shell.execute(command) == 0) {
                for (String line : command.output) {
                    if (line.contains("uid=0")) {
                        success = true;
                        break;
                    }
                }
            }
            if (!success) {
                closeShell();
                throw new RootShellException("Unable to get root");
            }
        }
        return shell;
    }

    /**
     * Runs the command, and after an IOException closes the shell and runs it once more on a new
     * one; a second IOException is rethrown. Output holds stdout and stderr together, and a
     * nonzero exit code becomes an IOException that carries that output.
     */
    public final synchronized List<String> execute(Shell.Command command) throws IOException, TimeoutException {
        try {
            executeWithRetry(command);
        } catch (IOException e) {
            log.error("Error executing {}. Retrying.", command, e);
            closeShell();
            try {
                executeWithRetry(command);
            } catch (IOException e1) {
                log.error("Unable to execute {} on second attempt", command);
                throw e1;
            }
        }
        // Honored before the exit-code check, so the shell closes even when the command failed.
        if (command.closeShell) { closeShell(); }
        if (command.exitCode != 0) {
            throw new IOException("Execute of '" + command.command + "' failed. Result: " +
                    command.output + ". Exit code: " + command.exitCode);
        }
        return command.output;
    }

    public final void closeShell() {
        log.warn("Closing root shell");
        if (shell != null) {
            shell.close();
            shell = null;
        }
    }

    public final void removeFile(File file) throws IOException {
        runCommand("rm " + file);
    }

    /**
     * If dd fails, the IOException skips the chmod.
     */
    public final void copyFile(File from, File to, String permissions) throws IOException {
        runCommand("dd if=" + from + " of=" + to);
        chmodFile(to, permissions);
    }

    public final void chmodFile(File file, String permissions) throws IOException {
        runCommand("chmod " + permissions  + " " + file.getAbsolutePath());
    }

    /**
     * For example, how = "rw" runs mount -o rw,remount /system.
     */
    public final void remountSystem(String how) throws IOException {
        runCommand("mount -o " + how + ",remount /system");
    }

    public final void setProperty(String key, String value) throws IOException {
        runCommand("setprop " + key + " " + value);
    }

    public final void createDirectory(File directory, String permissions) throws IOException {
        runCommand("mkdir -p " + directory.getAbsolutePath());
        chmodFile(directory, permissions);
    }

    /**
     * Sets ctl.<service> to "media"; for example, service "restart" runs setprop ctl.restart
     * media. Failures are logged and reported as false rather than thrown.
     */
    public final boolean controlMediaServer(String service) {
        try {
            setProperty("ctl." + service, "media");
        } catch (IOException e) {
            log.error("Error " + service + "-ing media server", e);
            return false;
        }
        return true;
    }

    /**
     * When toolbox exists, the command first runs as "/system/bin/toolbox <command>". Any
     * IOException there, including a nonzero exit, falls through to running the bare command. A
     * timeout closes the shell and surfaces as an unchecked RuntimeException.
     */
    public final List<String> runCommand(String command) throws IOException {
        try {
            List<String> result = null;
            if (useToolbox) {
                try {
                    Shell.Command.CommandBuilder sb = new Shell.Command.CommandBuilder();
                    sb.command = toolbox + " " + command;
                    result = execute(sb.build());
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            if (result == null) {
                Shell.Command.CommandBuilder sb = new Shell.Command.CommandBuilder();
                sb.command = command;
                result = execute(sb.build());
            }
            return result;
        } catch (TimeoutException e) {
            closeShell();
            throw new RuntimeException("Received timeout which should never be triggered");
        }
    }

    /**
     * Closes any open shell when the manager is garbage collected.
     */
    @Override
    protected final void finalize() throws Throwable {
        closeShell();
        super.finalize();
    }
}
