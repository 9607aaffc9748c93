/*
 * Runs a state machine on the main thread. It scans for a file to resume, appends queued lines to
 * it in batches, and drops the file when the subclass says it has grown too large. On clear it
 * closes and archives the file. A run begins when a TargetedEvent aimed at this writer carries
 * Action_Start, Action_Prepare or Action_Clear in what. Background tasks and the handler share
 * currentFile, writer and latestFile, handing over only by posting the next action. Subscribers
 * get DataEvent -100 when a file is opened, -101 when the current file is let go, and -102 when a
 * write finishes with nothing left to do.
 */
package com.ucweb.union.data;

import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.io.BufferedSink;
import com.ucweb.union.base.io.IoStreams;
import com.ucweb.union.base.thread.SerialExecutor;
import com.ucweb.union.base.util.FileUtils;
import com.ucweb.union.base.util.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Appends queued lines to a file in directory and moves finished files to archiveDirectory. Each
 * step is a TargetedEvent the writer posts to itself and handles in onEventMainThread. File work
 * runs on the shared serial executor.
 */
public abstract class RollingLogWriter extends EventSource {
    private static final String TAG = RollingLogWriter.class.getSimpleName();

    protected static final SerialExecutor executor = SerialExecutor.SERIAL_EXECUTOR;

    private static final HashSet<String> names = new HashSet<String>();

    public final String name;

    private final String directory;

    public final String archiveDirectory;

    /**
     * True only between Action_Start and Action_Opened, while scanTask looks for the file to
     * resume.
     */
    public volatile boolean writing;

    /**
     * Set once Action_Opened has run; Action_Start clears it.
     */
    public volatile boolean ready;

    /**
     * True from Action_Prepare or Action_Clear until the following Action_Check or Action_Done.
     */
    public volatile boolean flushing;

    /**
     * Set by Action_Clear and cleared at Action_Done; while set, a finished write goes on to close
     * the file instead of posting -102.
     */
    public volatile boolean clearing;

    /**
     * The file being operated on.
     */
    private File currentFile;

    /**
     * Null until a file is opened and set back to null by abortCurrent; Action_Prepare opens a new
     * file whenever it is null.
     */
    private BufferedSink writer;

    // Actions for loop-control.
    private final int Action_None = 0;
    private final int Action_Start = 1;
    private final int Action_Scan = 2;
    private final int Action_Opened = 3;
    private final int Action_Prepare = 4;
    private final int Action_Write = 5;
    private final int Action_Rolled = 6;
    private final int Action_Check = 7;
    private final int Action_Clear = 8;
    private final int Action_Close = 9;
    private final int Action_Done = 10;
    /**
     * The action storage.
     */
    private int pendingAction;
    /**
     * Written by scanTask on the executor and read by Action_Opened after the posted event.
     */
    private File latestFile;
    /**
     * Creates both directories, then lets the subclass pick among files whose names start with
     * name; a null pick leaves writer null, so the first Prepare starts a fresh file.
     */
    private final Runnable scanTask = new Runnable() {
        @Override
        public final void run() {
            FileUtils.ensureDirectory(directory);
            FileUtils.ensureDirectory(archiveDirectory);

            final PrefixFilter filter = new PrefixFilter(name);
            final File[] files = new File(directory).listFiles(filter);
            latestFile = pickLatestFile(files);
            getEventBus().post(new TargetedEvent(RollingLogWriter.this, Action_Opened, 0));
        }
    };

    /**
     * Store all lines which to be logged.
     */
    public final ConcurrentLinkedQueue<String> pendingLines = new ConcurrentLinkedQueue<String>();
    private final Runnable writeTask = new Runnable() {
        @Override
        public final void run() {
            // Drains the queue, including lines added while this loop runs, so a batch has no
            // fixed size.
            while (!pendingLines.isEmpty()) {
                try {
                    writer.writeString(pendingLines.poll());
                } catch (final IOException e) {
                    // Skip lines that failed to be written.
                }
            }

            try {
                writer.flush();
            } catch (final IOException ignored) {
            }

            // Passes on-disk length plus still-buffered bytes; e.g. a 1,000-byte file with 24
            // bytes buffered gives shouldRoll 1,024.
            final int action = shouldRoll(currentFile.length() + writer.buffer().size) ? Action_Rolled : Action_Check;
            getEventBus().post(new TargetedEvent(RollingLogWriter.this, action, 0));
        }
    };

    private final Runnable closeTask = new Runnable() {
        @Override
        public final void run() {
            closeAndArchive();
            getEventBus().post(new TargetedEvent(RollingLogWriter.this, Action_Done, 0));
        }
    };

    public RollingLogWriter(final String name, final String directory,
            final String archiveDirectory) {
        this.name = name;
        this.directory = directory;
        this.archiveDirectory = archiveDirectory;
        // Registering here lets this writer's own TargetedEvents reach onEventMainThread.
        getEventBus().register(this);
    }

    /**
     * Receives the files in directory whose names start with name and returns the one to keep
     * appending to, or null to start fresh.
     */
    protected abstract File pickLatestFile(File[] files);

    public final void archive(final File file) {
        AppInfo.checkThread();

        // Move to archive directory; a failed rename is not reported.
        if (!file.renameTo(new File(archiveDirectory, file.getName()))) {
            final Object[] logArgs = {file.getName(), archiveDirectory};
        }
    }

    /**
     * Runs from closeTask on the executor and leaves writer and currentFile set; the Action_Done
     * step that follows forgets them through abortCurrent.
     */
    public final void closeAndArchive() {
        AppInfo.checkThread();

        if (writer != null) {
            IoUtils.closeQuietly(writer);
        }

        if (currentFile != null) {
            archive(currentFile);
        }
    }

    /**
     * Gets the file length plus buffered bytes after a write; true makes Action_Rolled drop the
     * file so the next Prepare creates a new one.
     */
    protected abstract boolean shouldRoll(long bytes);

    /**
     * Open a sink for appending.
     *
     * @return The opened sink, or null if the file is null or cannot be opened.
     */
    private static BufferedSink openWriter(final File file) {
        if (file == null) return null;

        BufferedSink writer = null;
        try {
            // Append mode keeps what is already in a resumed file.
            writer = IoStreams.bufferSink(IoStreams.sink(new FileOutputStream(file, /* append */true)));
        } catch (final FileNotFoundException ignored) {
        }
        return writer;
    }

    /**
     * Forgets the current file and writer. The -101 event carries, under key -1000, the file's
     * path in archiveDirectory. currentFile must be set when this runs, as its name builds that
     * path.
     */
    private void abortCurrent() {
        final ObjectSparseArray logState =
                new ObjectSparseArray().put(-1000, new File(archiveDirectory, currentFile.getName()));
        currentFile = null;
        writer = null;
        postEvent(new DataEvent(this, -101, logState));
    }

    /**
     * event.what is the first step and event.arg the starting nextAction. nextAction 1 means a
     * task was handed to the executor. 0, 2 and -1 record which path led to Action_Check or
     * Action_Done.
     */
    public void onEventMainThread(final TargetedEvent event) {
        // Skips TargetedEvents aimed at another target.
        if (!event.isFor(this)) return;

        pendingAction = event.what;
        int nextAction = event.arg;

        // Step through consecutive actions in one dispatch until a background task is started
        // or no action is pending.
        do {
            final int action = pendingAction;
            pendingAction = Action_None;

            switch (action) {
                // Forgets any previous file and writer before scanning.
                case Action_Start:
                    writing = true;
                    ready = false;
                    writer = null;
                    currentFile = null;
                    latestFile = null;

                    pendingAction = Action_Scan;
                    nextAction = 0;
                    break;

                case Action_Scan:
                    executor.execute(scanTask);
                    nextAction = 1;
                    break;

                // Resumes appending to the file the subclass picked; if it picked none or the file
                // cannot be opened, writer stays null.
                case Action_Opened:
                    writing = false;
                    ready = true;
                    currentFile = latestFile;
                    writer = openWriter(latestFile);

                    postEvent(new DataEvent(this, -100, null));
                    break;

                case Action_Prepare:
                    flushing = true;

                    if (writer == null) {
                        // New files are named name-pid-millis so the next scan's PrefixFilter
                        // finds them; e.g. name log, pid 1234 and time 5000 give log-1234-5000.
                        currentFile = new File(directory, name + '-' + AppInfo.getPid() + '-' + System.currentTimeMillis());
                        writer = openWriter(currentFile);
                    }

                    // When no file can be opened or nothing is queued, the Check at nextAction -1
                    // discards the queue.
                    if (writer != null && !pendingLines.isEmpty()) {
                        pendingAction = Action_Write;
                        nextAction = 0;
                    } else {
                        pendingAction = Action_Check;
                        nextAction = -1;
                    }
                    break;

                case Action_Write:
                    executor.execute(writeTask);
                    nextAction = 1;
                    break;

                // Drops the full file; nextAction 2 makes Check start another Prepare if lines
                // remain, but posts no -102.
                case Action_Rolled:
                    abortCurrent();
                    pendingAction = Action_Check;
                    nextAction = 2;
                    break;

                case Action_Check:
                    flushing = false;
                    switch (nextAction) {
                        case 0:
                        case 2:
                            if (!pendingLines.isEmpty()) {
                                pendingAction = Action_Prepare;
                            } else if (clearing) {
                                pendingAction = Action_Clear;
                                nextAction = 0;
                            } else if (nextAction == 0) {
                                postEvent(new DataEvent(this, -102, null));
                            }
                            break;

                        // Reached with nextAction -1 from Prepare, when no write took place.
                        default:
                            pendingLines.clear();
                            break;
                    }
                    break;

                // nextAction 0 means closeTask closed and archived the file, so it is forgotten
                // here; -1 means there was no file. Lines queued during the clear then start a new
                // Prepare.
                case Action_Done:
                    flushing = false;
                    clearing = false;

                    switch (nextAction) {
                        case 0:
                            abortCurrent();
                            break;

                        default:
                            break;
                    }

                    if (!pendingLines.isEmpty()) {
                        pendingAction = Action_Prepare;
                    }
                    break;

                case Action_Clear:
                    flushing = true;
                    clearing = true;

                    // With no current file there is nothing to close, so the clear goes straight
                    // to Done.
                    if (currentFile != null) {
                        pendingAction = Action_Close;
                        nextAction = 0;
                    } else {
                        pendingAction = Action_Done;
                        nextAction = -1;
                    }
                    break;

                case Action_Close:
                    executor.execute(closeTask);
                    nextAction = 1;
                    break;

                default:
                    break;
            }
        } while (nextAction != 1 && pendingAction != Action_None);
    }

    /**
     * Accepts names starting with the prefix, so name log also matches logger-1-2.
     */
    public static final class PrefixFilter implements FilenameFilter {
        private final String prefix;

        public PrefixFilter(final String prefix) {
            this.prefix = prefix;
        }

        @Override
        public final boolean accept(final File dir, final String filename) {
            return filename.startsWith(prefix);
        }
    }
}
