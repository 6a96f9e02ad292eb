/*
 * Runs one backup from the command line. It opens an SFTP connection from the first four arguments
 * and wires a listener that prints each progress event to standard output. It then hands both to
 * BackupProcess together with the mask, the target file and an optional comment.
 */
package de.evbelor.components.backup;

import java.io.File;

import de.evbelor.net.ExtHostInformation;
import de.evbelor.net.sftp.FileInterface;

/**
 * Backs up a device into an .epb file, printing each event.
 * Arguments: host port user password mask file [comment]
 */
public class BackupExample
{
    public static void main (String[] args) throws Exception
    {
        // With fewer than four arguments this line fails with ArrayIndexOutOfBoundsException
        // before any connection is made, and a non-numeric port throws NumberFormatException.
        FileInterface fileInterface = new FileInterface(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        BackupProcessListener listener = new BackupProcessListener()
        {
            public void backupStarted () { System.out.println("started"); }
            public void backupGroupChanged (String title, int fileCount) { System.out.println(title + ": " + fileCount + " files"); }
            public void backupGroupIncrement () { System.out.println("next file"); }
            public void backupFileProgress (long done, long max) { System.out.println(done + "/" + max + " bytes"); }
            public void backupFailed (int error) { System.out.println("failed: " + error); }
            public void backupFinished () { System.out.println("finished"); }
        };
        // The comment argument is optional: with exactly six arguments, null is passed as the
        // comment.
        new BackupProcess(new ExtHostInformation("sample-device", "1.0.0"), fileInterface, listener)
            .startBackup(Integer.parseInt(args[4]), new File(args[5]), args.length > 6 ? args[6] : null);
    }
}
