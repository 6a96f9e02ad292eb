package de.evbelor.components.backup;

/**
 * Receives the progress of a {@link BackupProcess}; implemented by the caller.
 */
public interface BackupProcessListener
{
    void backupStarted ();

    /**
     * Per the test, one backupGroupIncrement follows for each of the fileCount files of the group.
     */
    void backupGroupChanged (String title, int fileCount);

    void backupGroupIncrement ();

    void backupFileProgress (long done, long max);

    /**
     * @param error 1 backup definition unreadable, 2 written file invalid, 3 I/O error
     */
    void backupFailed (int error);

    /**
     * Per the test, this also follows backupFailed, so every run ends with it.
     */
    void backupFinished ();
}
