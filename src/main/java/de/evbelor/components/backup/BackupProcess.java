/*
 * Builds an encrypted backup archive from files reached through fileInterface, guided by a zipped
 * XML catalog that the constructor loads once into backupDoc. startBackup runs on its own thread
 * and picks each catalog category whose mask bits are all contained in the requested mask. It
 * collects the files of those categories, copies them into an in-memory zip, and records their
 * ownership in an index. It then writes an uncompressed outer zip with encrypted "data" and
 * "index.xml" entries and a plain "comment.xml". The listener hears about the start, each
 * category, per-file byte progress, failure codes and the finish.
 */
package de.evbelor.components.backup;

import de.evbelor.net.ExtHostInformation;
import de.evbelor.net.sftp.FiProgressMonitor;
import de.evbelor.net.sftp.FileInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class BackupProcess
{

    /**
     * Category bits that can be combined. For example, MASK_CONFIGURATION | MASK_JOBS is 3, and
     * that value is compared against each catalog category's mask attribute.
     */
    public static final int MASK_CONFIGURATION = 1 << 0;
    public static final int MASK_JOBS = 1 << 1;
    public static final int MASK_VISUALISATION = 1 << 2;
    public static final int MASK_RAP = 1 << 3;
    public static final int MASK_HISTORY = 1 << 4;
    public static final int MASK_STATES = 1 << 5;
    public final static String BACKUP_FILE_EXTENSION = ".epb";

    public static final String BASIC_PATH = "/config/";
    /**
     * IV for getCipher, shared by every backup. It is eight bytes because IvParameterSpec must
     * match the Blowfish block size for CFB8.
     */
    private static byte[] iv_idx = { (byte)0x80, (byte)0x03, (byte)0xD7, (byte)0x95, (byte)0x1E, (byte)0xBD, (byte)0xE7, (byte)0x5D };
    // placeholder key
    private static byte[] key_idx = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

    public static final String MAIN_APPL = "yabus";
    /**
     * Catalog read only in the constructor; only the first entry of this zip is parsed.
     */
    public static final String FILE_BACKUP = BASIC_PATH + "backup.xml.zip";
    private FileInterface fileInterface;
    private BackupProcessListener pl;
    /**
     * Stays null when the catalog could not be read or parsed; startBackup then reports failure
     * code 1.
     */
    private Document backupDoc;
    private ExtHostInformation hi;

    /**
     * Read or parse errors are caught here, so construction always succeeds and any problem shows
     * up later as backupDoc being null.
     */
    public BackupProcess (ExtHostInformation hi, FileInterface fileInterface, BackupProcessListener pl)
    {
        this.fileInterface = fileInterface;
        this.pl = pl;
        this.hi = hi;
        try
        {
            InputStream is = fileInterface.readFromFile(FILE_BACKUP, true);
            ZipInputStream zis = new ZipInputStream(is);
            if (zis != null)
            {
                zis.getNextEntry();
                backupDoc = new SAXBuilder().build(zis);
                zis.close();
            }
        }
        catch (JDOMException | IOException e)
        {

        }
    }

    /**
     * Runs the backup in a background thread.
     * 
     * @param mask categories to back up
     * @param backupFile full path/filename
     * @param comment optional comment text
     */
    public void startBackup (final int mask, final File backupFile, final String comment)
    {
        // Every listener callback below runs on this new thread, not on the caller's thread.
        new Thread()
        {
            @Override
            public void run ()
            {
                ArrayList<String> list = new ArrayList<String>();
                try
                {
                    pl.backupStarted();
                    if (backupDoc == null)
                    {
                        // Thrown so that the JDOMException handler reports code 1, and
                        // backupFinished still follows.
                        throw new JDOMException(FILE_BACKUP + " could not be read");
                    }
                    int iCount = 0;

                    Element backupIndex = new Element("epBackup");
                    backupIndex.setAttribute("version", backupDoc.getRootElement()
                        .getAttributeValue("version"));
                    backupIndex.setAttribute("ep_version", hi.getFwVersion());
                    backupIndex.setAttribute("mask", Integer.toString(mask));

                    // The whole inner zip is held in memory until it is encrypted and written out.
                    ByteArrayOutputStream backupOut = new ByteArrayOutputStream();
                    ZipOutputStream backupZip = new ZipOutputStream(backupOut);


                    List<Element> backupGroups = backupDoc.getRootElement().getChildren("category");

                    for (Element group : backupGroups)
                    {
                        // A category is chosen only if all of its bits are in mask. For groupMask
                        // 3 and mask 1, 3&1 is 1, not 3, so it is skipped; with mask 7 it is kept.
                        // A groupMask of 0 always passes. A non-integer value throws
                        // DataConversionException, which is a JDOMException.
                        int groupMask = group.getAttribute("mask").getIntValue();
                        if ((groupMask & mask) == groupMask)
                        {
                            list.clear();

                            List<Element> backupFiles = group.getChildren("file");
                            for (Element file : backupFiles)
                            {
                                String backupFlag = file.getAttributeValue("doBackup");
                                // A missing doBackup attribute means the file is included. Any
                                // value other than "true" (case-insensitive) excludes it.
                                if (backupFlag == null || Boolean.parseBoolean(backupFlag))
                                {
                                    // Files that do not exist at this moment are silently left out
                                    // of the list and the counts.
                                    if (fileInterface.fileExists(file.getText()))
                                    {
                                        list.add(file.getText());
                                    }
                                }
                            }
                            
                            List<Element> backupDirs = group.getChildren("directory");
                            for (Element dir : backupDirs)
                            {
                                String backupFlag = dir.getAttributeValue("doBackup");
                                if (backupFlag == null || Boolean.parseBoolean(backupFlag))
                                {
                                    // The "recursive" attribute must be present and boolean on
                                    // every directory element that is backed up.
                                    backupDirectory(dir.getText(), dir.getAttribute("recursive").getBooleanValue(), list);
                                }
                            }

                    
                            // The listener gets the title and file total before any file of this
                            // category is copied.
                            pl.backupGroupChanged(group.getAttributeValue("title"), list.size());
                            Element categoryItem = new Element("category");
                            categoryItem.setAttribute("title", group.getAttributeValue("title"));
                            categoryItem.setAttribute("fileCount", Integer.toString(list.size()));
                            iCount += list.size();
                            
                            backupIndex.addContent(categoryItem);
                            
                            for (int i = 0; i < list.size(); i++)
                            {
                                pl.backupGroupIncrement();
                                Element fileItem = new Element("file");
                                fileItem.setAttribute("filename", list.get(i));
                                categoryItem.addContent(fileItem);
                                // A fresh monitor is made per file, and init resets done, so
                                // backupFileProgress reports bytes for the current file against
                                // its own size.
                                backupFile(fileItem, list.get(i), backupZip, new FiProgressMonitor()
                                {
                                    long done = 0;
                                    long max = 0;
                    
                                    @Override
                                    public void init (int op, String src, String dest, long max)
                                    {
                                        this.max = max;
                                        this.done = 0;
                                    }
                    
                                    @Override
                                    public boolean count (long bytes)
                                    {
                                        done += bytes;
                                        pl.backupFileProgress(done, max);
                                        return true;
                                    }
                    
                                    @Override
                                    public void end ()
                                    {

                                    }
                                });
                            }
                        }
                    }
                    backupIndex.setAttribute("fileCount", Integer.toString(iCount));

                    // Closing finishes the inner zip's central directory, so backupOut holds a
                    // complete archive before it is encrypted.
                    backupZip.close();

                    backupFile.getParentFile().mkdirs();
                    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile));
                    // Stored without compression, because the payload is already deflated inside
                    // the inner zip and then encrypted.
                    zos.setLevel(Deflater.NO_COMPRESSION);
                    ZipEntry ze = new ZipEntry("data");
                    zos.putNextEntry(ze);
                    // The cipher stream is left open because closing it would also close zos. With
                    // CFB8 and no padding, each update returns output for every input byte, so
                    // nothing is held back and the ciphertext length equals the plaintext length.
                    CipherOutputStream cos = new CipherOutputStream(zos, getCipher(Cipher.ENCRYPT_MODE));
                    cos.write(backupOut.toByteArray());
                    zos.closeEntry();

                    ze = new ZipEntry("index.xml");
                    zos.putNextEntry(ze);
                    XMLOutputter xmlIndex = new XMLOutputter(Format.getPrettyFormat());
                    // A new cipher starts again from the same key and IV, so index.xml can be
                    // decrypted on its own.
                    cos = new CipherOutputStream(zos, getCipher(Cipher.ENCRYPT_MODE));
                    xmlIndex.output(backupIndex, cos);
                    zos.closeEntry();


                    // comment.xml is written unencrypted. It holds the time in epoch milliseconds,
                    // the firmware version, the name and the user text.
                    Element backupComment = new Element("comment");
                    Element date = new Element("date");
                    date.setText(Long.toString(System.currentTimeMillis()));
                    backupComment.addContent(date);
                    Element fwVer = new Element("ep_version");
                    fwVer.setText(hi.getFwVersion());
                    backupComment.addContent(fwVer);
                    Element name = new Element("ep_name");
                    name.setText(hi.getEpName());
                    backupComment.addContent(name);
                    // A null comment still produces an empty text element, so the element is
                    // always present.
                    if (comment == null)
                    {
                        Element text = new Element("text");
                        backupComment.addContent(text);
                    }
                    else
                    {
                        Element text = new Element("text");
                        text.setText(comment);
                        backupComment.addContent(text);
                    }
                    ze = new ZipEntry("comment.xml");
                    zos.putNextEntry(ze);
                    xmlIndex.output(backupComment, zos);
                    zos.closeEntry();


                    zos.close();

                    // Code 2 is reported on top of a completed write; backupFinished is still
                    // called afterwards.
                    if (!validateBackup(backupFile))
                    {
                        pl.backupFailed(2);
                    }
                }
                catch (JDOMException e)
                {
                    // Code 1 covers a missing catalog and malformed XML or attribute values; code
                    // 3 below covers file, zip and copy I/O errors.
                    e.printStackTrace();
                    pl.backupFailed(1);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    pl.backupFailed(3);
                }
                pl.backupFinished();
            }
        }.start();
    }

    /**
     * Reopens the written file as a zip and looks up both entries. It returns true whenever the
     * file opens as a zip archive, and false only if opening or closing throws.
     */
    private boolean validateBackup (File backupFile)
    {
        try
        {
            ZipFile zip = new ZipFile(backupFile);
            ZipEntry ze = zip.getEntry("data");
            ze = zip.getEntry("index.xml");
            zip.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // validation error
        }
        return false;
    }


    /**
     * The entry name is the full source path, so a restore can map each entry back to its
     * location. Group, owner and permissions are read after the copy and stored on the index
     * element passed in.
     */
    private void backupFile (Element info, String file, ZipOutputStream backupZip, FiProgressMonitor pm)
            throws IOException
    {
        ZipEntry zen = new ZipEntry(file);
        backupZip.putNextEntry(zen);
        fileInterface.copy(file, backupZip, pm);
        info.setAttribute("group", Integer.toString(fileInterface.getGrp(file)));
        info.setAttribute("owner", Integer.toString(fileInterface.getOwn(file)));
        info.setAttribute("permissions", Integer.toString(fileInterface.getPermissions(file)));
        backupZip.closeEntry();
    }

    /**
     * Walks depth first. With recursive set, files of subdirectories are added before this
     * directory's own files. A path that does not exist adds nothing and is not an error. The
     * directory list entries are passed back in as paths unchanged.
     */
    private void backupDirectory (String path, boolean recursive, ArrayList<String> list) throws NoRouteToHostException
    {
        if (!fileInterface.fileExists(path))
        {
            return;
        }
        if (recursive)
        {
            String[] dirList = fileInterface.getDirectoryList(path);
            for (int i = 0; i < dirList.length; i++)
            {
                backupDirectory(dirList[i], recursive, list);
            }
        }

        String[] fileList = fileInterface.getFileList(path);
        for (int j = 0; j < fileList.length; j++)
        {
            list.add(fileList[j]);
        }
    }

    /**
     * Builds a Blowfish CFB8 cipher from the class key and IV. Any exception during lookup or init
     * yields null instead of propagating.
     */
    private Cipher getCipher (int mode)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("Blowfish/CFB8/NoPadding");
            cipher.init(mode, new SecretKeySpec(key_idx, "Blowfish"), new IvParameterSpec(iv_idx));
            return cipher;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
