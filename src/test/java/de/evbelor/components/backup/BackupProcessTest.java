/*
 * Exercises BackupProcess end to end against a local SFTP server that is started once per class
 * from the stubs/device folder; the tests share one FileInterface. Each test runs a backup through
 * a Recorder listener, waits for backupFinished and checks the event sequence. The main test also
 * opens the written zip and decrypts data and index.xml with the process's private cipher,
 * obtained by reflection. It then compares contents, per-file ownership and category counts with
 * the local files. The failure tests expect backupFinished even after backupFailed.
 */
package de.evbelor.components.backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.sshd.server.SshServer;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.evbelor.net.ExtHostInformation;
import de.evbelor.net.sftp.FileInterface;
import stubs.DeviceServer;

public class BackupProcessTest
{
    /**
     * This path is resolved against the working directory, so the tests must run from a directory
     * that contains stubs/device.
     */
    private static final Path DEVICE = Paths.get("stubs/device");
    private static SshServer device;
    private static FileInterface fileInterface;
    /**
     * Built with null host information and a null listener, because it only serves as the receiver
     * of the reflective getCipher call and never runs a backup.
     */
    private static BackupProcess cipherSource;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startDevice () throws Exception
    {
        // Port 0 lets the server pick a free port, which is then read back for the client
        // connection.
        device = DeviceServer.start(0, DEVICE, "admin", "secret");
        fileInterface = new FileInterface("127.0.0.1", device.getPort(), "admin", "secret");
        cipherSource = new BackupProcess(null, fileInterface, null);
    }

    @AfterClass
    public static void stopDevice () throws Exception
    {
        device.stop();
    }

    static class Recorder implements BackupProcessListener
    {
        /**
         * Synchronised list, atomic counter and latch let the test read results safely if
         * callbacks arrive on another thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final AtomicInteger filesDone = new AtomicInteger();
        final CountDownLatch finished = new CountDownLatch(1);

        public void backupStarted () { events.add("started"); }
        public void backupGroupChanged (String title, int fileCount) { events.add(title + " " + fileCount); }
        public void backupGroupIncrement () { events.add("+"); }
        /**
         * Counts a file as done when a progress report reaches its maximum, so a file reported
         * complete twice would be counted twice.
         */
        public void backupFileProgress (long done, long max) { if (done == max) filesDone.incrementAndGet(); }
        public void backupFailed (int error) { events.add("failed " + error); }
        public void backupFinished () { events.add("finished"); finished.countDown(); }
    }

    private Recorder backup (FileInterface files, int mask, File epb, String comment) throws Exception
    {
        Recorder recorder = new Recorder();
        new BackupProcess(new ExtHostInformation("sample", "4.2"), files, recorder).startBackup(mask, epb, comment);
        // A false await result fails the test after thirty seconds instead of hanging when
        // backupFinished never arrives.
        assertTrue(recorder.finished.await(30, TimeUnit.SECONDS));
        return recorder;
    }

    private static InputStream decrypt (ZipFile zip, String entry) throws Exception
    {
        // getCipher is private, so it is looked up and opened by reflection; this ties the test to
        // that method's name and its int parameter.
        Method getCipher = BackupProcess.class.getDeclaredMethod("getCipher", int.class);
        getCipher.setAccessible(true);
        Cipher cipher = (Cipher)getCipher.invoke(cipherSource, Cipher.DECRYPT_MODE);
        return new CipherInputStream(zip.getInputStream(zip.getEntry(entry)), cipher);
    }

    @Test
    public void backupWritesChosenCategoriesEncrypted () throws Exception
    {
        File epb = new File(tmp.getRoot(), "out/device" + BackupProcess.BACKUP_FILE_EXTENSION);
        // With three categories chosen, the expected events show each category announced with its
        // file count and followed by one "+" per file, so 1 + 2 + 1 gives the four completed
        // files.
        int mask = BackupProcess.MASK_CONFIGURATION | BackupProcess.MASK_JOBS | BackupProcess.MASK_VISUALISATION;
        Recorder recorder = backup(fileInterface, mask, epb, "before update");
        assertEquals(Arrays.asList("started", "Configuration 1", "+", "Jobs 2", "+", "+", "Visualisation 1", "+", "finished"),
            recorder.events);
        assertEquals(4, recorder.filesDone.get());

        // Includes a job in a sub-folder, so the backup is expected to descend into
        // sub-directories; the order here does not matter because maps are compared.
        List<String> chosen = Arrays.asList("/config/device.xml", "/config/jobs/sub/weekly.job", "/config/jobs/daily.job",
            "/config/visu/main.vis");
        Map<String, String> expected = new HashMap<String, String>();
        for (String path : chosen)
        {
            // Device paths start with "/", which is cut before resolving, so /config/device.xml
            // maps to stubs/device/config/device.xml.
            expected.put(path, Files.readString(DEVICE.resolve(path.substring(1))));
        }
        try (ZipFile zip = new ZipFile(epb))
        {
            Map<String, String> data = new HashMap<String, String>();
            // Once decrypted, the data entry is itself a zip whose entry names are the device
            // paths.
            ZipInputStream dataZip = new ZipInputStream(decrypt(zip, "data"));
            for (ZipEntry entry; (entry = dataZip.getNextEntry()) != null;)
            {
                data.put(entry.getName(), new String(dataZip.readAllBytes(), UTF_8));
            }
            assertEquals(expected, data);

            Element index = new SAXBuilder().build(decrypt(zip, "index.xml")).getRootElement();
            assertEquals("3 4.2 " + mask + " 4", index.getAttributeValue("version") + " " + index.getAttributeValue("ep_version")
                + " " + index.getAttributeValue("mask") + " " + index.getAttributeValue("fileCount"));
            List<String> categories = new ArrayList<String>();
            for (Element category : (List<Element>)index.getChildren("category"))
            {
                categories.add(category.getAttributeValue("title") + " " + category.getAttributeValue("fileCount"));
                for (Element file : (List<Element>)category.getChildren("file"))
                {
                    Path local = DEVICE.resolve(file.getAttributeValue("filename").substring(1));
                    // The owner, group and permissions recorded for each file must equal the local
                    // file's uid, gid and mode, which the unix attribute view provides only on a
                    // POSIX file system.
                    assertEquals(Files.getAttribute(local, "unix:uid") + " " + Files.getAttribute(local, "unix:gid") + " "
                        + Files.getAttribute(local, "unix:mode"), file.getAttributeValue("owner") + " "
                        + file.getAttributeValue("group") + " " + file.getAttributeValue("permissions"));
                }
            }
            assertEquals(Arrays.asList("Configuration 1", "Jobs 2", "Visualisation 1"), categories);

            // comment.xml is read straight from the zip without decryption, unlike data and
            // index.xml.
            Element comment = new SAXBuilder().build(zip.getInputStream(zip.getEntry("comment.xml"))).getRootElement();
            assertEquals("before update sample 4.2", comment.getChildText("text") + " " + comment.getChildText("ep_name") + " "
                + comment.getChildText("ep_version"));
        }
    }

    @Test
    public void unwritableBackupFileFailsWithIoErrorAndStillFinishes () throws Exception
    {
        File plainFile = tmp.newFile("plain");
        // Using a regular file as the parent directory makes the .epb impossible to create, which
        // is expected to surface as error 3, the I/O error.
        Recorder recorder = backup(fileInterface, BackupProcess.MASK_CONFIGURATION, new File(plainFile, "device.epb"), null);
        assertEquals(Arrays.asList("started", "Configuration 1", "+", "failed 3", "finished"), recorder.events);
    }

    @Test
    public void missingBackupDefinitionFailsAndStillFinishes () throws Exception
    {
        // An empty served folder holds no backup definition, so the backup should fail with error
        // 1 before any group is announced.
        SshServer bare = DeviceServer.start(0, tmp.newFolder("bare").toPath(), "admin", "secret");
        try
        {
            FileInterface files = new FileInterface("127.0.0.1", bare.getPort(), "admin", "secret");
            Recorder recorder = backup(files, BackupProcess.MASK_CONFIGURATION, new File(tmp.getRoot(), "device.epb"), null);
            assertEquals(Arrays.asList("started", "failed 1", "finished"), recorder.events);
        }
        finally
        {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running.
            bare.stop();
        }
    }
}
