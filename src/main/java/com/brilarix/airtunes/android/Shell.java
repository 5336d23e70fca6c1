/*
 * Keeps one shell process open and runs commands on it one at a time. Each command is written to
 * stdin followed by an echo of an ATEXIT marker with $?. A single-thread executor then reads
 * stdout lines up to that marker, so the caller can wait with a timeout. Command is both request
 * and result: the builder sets its options, and execute fills in exitCode and output. A timeout,
 * or a command flagged closeShell, closes the whole shell, after which execute refuses further
 * commands.
 */
package com.brilarix.airtunes.android;

import com.brilarix.airtunes.Loggers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Shell {
    private final org.slf4j.Logger log;
    /**
     * Only used from logExecution, which runs inside the synchronized execute.
     */
    private final SimpleDateFormat fmt;
    private volatile DataOutputStream stdin;
    volatile DataInputStream stdout;
    private final ExecutorService executor;
    private volatile boolean closed;

    public static final class Command {
        /**
         * Defaults are no arguments, a 60-second timeout, no expected exit code, output logged and
         * the shell left open.
         */
        public static final class CommandBuilder {
            public String command;
            private String arguments;
            private long timeout;
            private TimeUnit timeUnit;
            private Integer expectedExit;
            public boolean logOutput;
            private boolean closeShell;

            public CommandBuilder() {
                arguments = "";
                timeout = 60L;
                timeUnit = TimeUnit.SECONDS;
                expectedExit = null;
                logOutput = true;
                closeShell = false;
            }

            /**
             * A nonzero exit then makes execute throw IOException, except for code 143.
             */
            public final CommandBuilder expectSuccess() {
                expectedExit = 0;
                return this;
            }

            public final CommandBuilder timeout(long timeout, TimeUnit timeUnit) {
                this.timeout = timeout;
                this.timeUnit = timeUnit;
                return this;
            }

            public final Command build() {
                Command command = new Command();
                command.command = this.command;
                command.arguments = arguments;
                command.timeout = timeout;
                command.timeUnit = timeUnit;
                command.expectedExit = expectedExit;
                command.logOutput = logOutput;
                command.closeShell = closeShell;
                return command;
            }
        }

        String command;
        String arguments;
        long timeout;
        TimeUnit timeUnit;
        Integer expectedExit;
        /**
         * Filled in by execute; it is Integer.MIN_VALUE when stdout ended before the marker.
         */
        volatile int exitCode;
        public volatile List<String> output;
        boolean closeShell;
        boolean logOutput;
    }
    private final Process process;

    public Shell() throws IOException {
        this(new String[] { "/system/bin/sh" });
    }

    public Shell(String[] arguments) throws IOException {
        this.log = Loggers.getLogger(getClass());
        this.fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        this.executor = Executors.newSingleThreadExecutor();
        closed = false;

        process = Runtime.getRuntime().exec(arguments);
        stdin = new DataOutputStream(process.getOutputStream());
        stdout = new DataInputStream(process.getInputStream());
    }

    /**
     * Loops so that an interrupt does not abandon the wait, restarting the full timeout each time,
     * and re-sets the interrupt flag afterwards. A reader IOException or Error is rethrown as is,
     * and any other cause is rethrown as unchecked. A timeout closes the shell first, which ends
     * the process the reader is waiting on.
     */
    private int awaitResult(Command command, Future<Integer> future) throws IOException, TimeoutException {
        Integer exit = null;
        boolean interrupted = false;
        while (exit == null) {
            try {
                exit = future.get(command.timeout, command.timeUnit);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt waiting for shell command completion");
                interrupted = true;
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (e.getCause() instanceof IOException) { throw (IOException) cause; }
                if (e.getCause() instanceof Error) { throw (Error) cause; }
                throw (RuntimeException) cause;
            } catch (TimeoutException e) {
                log.warn("Shell command timedout");
                close();
                throw e;
            }
        }

        if (interrupted) { Thread.currentThread().interrupt(); }
        return exit;
    }

    private void logExecution(Command command) {
        String result = String.format("%s - Executed: %s. Output: %s. Exit code: %d", fmt.format(new Date()),
                command.command, command.output, command.exitCode);
        CommandLog.INSTANCE.add(result + "\n");
    }

    public synchronized int execute(Command command) throws IOException, TimeoutException {
        if (closed) { throw new IllegalStateException("Attempt to run a command on a closed shell"); }

        // Arguments are appended directly, so they need their own leading space. For command "id"
        // with no arguments this writes "id 2>&1; echo ATEXIT $?", which puts stderr into the
        // captured lines and the exit code on the marker line.
        String script = command.command + command.arguments + " 2>&1; echo ATEXIT $?\n";
        stdin.writeBytes(script);
        stdin.flush();

        final List<String> lines = new LinkedList<String>();
        Callable<Integer> callable = new Callable<Integer>() {
            public Integer call() throws IOException {
                int result = Integer.MIN_VALUE;
                while (true) {
                    String line = stdout.readLine();
                    if (line == null) { break; }
                    // The marker line ends reading and is not kept; "ATEXIT 1" yields exit code 1.
                    // Earlier lines are trimmed and collected.
                    if (line.contains("ATEXIT ")) {
                        String value = line.replaceAll("ATEXIT ", "");
                        result = Integer.valueOf(value);
                        break;
                    }
                    line = line.trim();
                    lines.add(line);
                    if (command.logOutput) { }
                }
                return result;
            }
        };
        Future<Integer> future = executor.submit(callable);
        try {
            command.exitCode = awaitResult(command, future);
        } finally {
            command.output = lines;
            if (command.logOutput) { logExecution(command); }
        }
        // Closing happens before the exit-code check, so the shell is closed even if an
        // IOException follows.
        if (command.closeShell) { close(); }
        if (command.expectedExit != null && command.exitCode != command.expectedExit) {
            if (command.exitCode != 143) {
                throw new IOException("Command " + command + " failed with unexpected exit code " + command.exitCode);
            }
        }
        return command.exitCode;
    }

    /**
     * Does its work only once, guarded by stdin being non-null. Destroying the process first ends
     * the reader's stream, and shutdownNow interrupts the executor thread; later execute calls
     * throw IllegalStateException.
     */
    public final void close() {
        if (stdin != null) {
            closed = true;
            try {
                process.destroy();
            } catch (Exception e) {
                log.warn("Error when calling destroy on Shell", e);
            }
            try {
                stdin.close();
            } catch (IOException e) {
                log.warn("Error when closing InputStream from process", e);
            }
            try {
                stdout.close();
            } catch (IOException e) {
                log.warn("Error when closing OutputStream from process", e);
            }
            stdin = null;
            stdout = null;
            executor.shutdownNow();
        }
    }
}
