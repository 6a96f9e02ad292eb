/*
 * Wraps one JSch SFTP channel, opened in the constructor, so every later call reuses that single
 * channel. Reads go through sftp.get, either streamed or buffered fully in memory. stat backs the
 * existence check and the owner, group and permission getters, and ls backs both listings. SFTP
 * failures become IOException with the path as message, except in fileExists and the listings,
 * which raise NoRouteToHostException carrying the SFTP message and cause.
 */
package de.evbelor.net.sftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * Access to the device's filesystem over SFTP.
 */
public class FileInterface
{
    private final ChannelSftp sftp;

    public FileInterface (String host, int port, String user, String password) throws JSchException
    {
        Session session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        // the session must not keep the JVM alive once the caller is done
        session.setDaemonThread(true);
        // The channel is opened only after the session connects; the constructor blocks through
        // both handshakes and throws JSchException if either fails.
        session.connect();
        sftp = (ChannelSftp)session.openChannel("sftp");
        sftp.connect();
    }

    /**
     * @param inMemory true: the whole file is read before this returns, so the stream needs no closing;
     *            false: the stream reads from the device and holds the channel until it is closed
     */
    public InputStream readFromFile (String path, boolean inMemory) throws IOException
    {
        if (!inMemory)
        {
            try
            {
                // Only a failure to open the file is caught here; later read errors come from the
                // returned stream itself.
                return sftp.get(path);
            }
            catch (SftpException e)
            {
                throw new IOException(path, e);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null monitor copies without progress reporting; the file briefly exists twice in
        // memory, in the buffer and in the copied array.
        copy(path, out, null);
        return new ByteArrayInputStream(out.toByteArray());
    }

    public boolean fileExists (String path) throws NoRouteToHostException
    {
        try
        {
            sftp.stat(path);
            return true;
        }
        catch (SftpException e)
        {
            // Only a missing file counts as absent; any other SFTP error, such as a permission
            // failure, is rethrown rather than answered with false.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
            {
                return false;
            }
            throw noRoute(path, e);
        }
    }

    public String[] getDirectoryList (String path) throws NoRouteToHostException
    {
        return list(path, true);
    }

    public String[] getFileList (String path) throws NoRouteToHostException
    {
        return list(path, false);
    }

    public void copy (String path, OutputStream out, FiProgressMonitor pm) throws IOException
    {
        try
        {
            sftp.get(path, out, pm);
        }
        catch (SftpException e)
        {
            throw new IOException(path, e);
        }
    }

    /**
     * getGrp, getOwn and getPermissions each issue their own stat, so reading all three costs
     * three round trips.
     */
    public int getGrp (String path) throws IOException
    {
        return attrs(path).getGId();
    }

    public int getOwn (String path) throws IOException
    {
        return attrs(path).getUId();
    }

    public int getPermissions (String path) throws IOException
    {
        return attrs(path).getPermissions();
    }

    private SftpATTRS attrs (String path) throws IOException
    {
        try
        {
            return sftp.stat(path);
        }
        catch (SftpException e)
        {
            throw new IOException(path, e);
        }
    }

    /** Full paths of the sub-folders (dirs) or of the regular files directly in path. */
    private String[] list (String path, boolean dirs) throws NoRouteToHostException
    {
        // The slash is added only when it is missing, so both "/config" and "/config/" yield
        // entries like "/config/name".
        String prefix = path.endsWith("/") ? path : path + "/";
        List<String> result = new ArrayList<String>();
        try
        {
            for (ChannelSftp.LsEntry entry : sftp.ls(path))
            {
                String name = entry.getFilename();
                SftpATTRS a = entry.getAttrs();
                // The . and .. entries are dropped, and entries that are neither directories nor
                // regular files appear in neither list.
                if (!name.equals(".") && !name.equals("..") && (dirs ? a.isDir() : a.isReg()))
                {
                    result.add(prefix + name);
                }
            }
        }
        catch (SftpException e)
        {
            throw noRoute(path, e);
        }
        // An empty directory yields an empty array, not null.
        return result.toArray(new String[0]);
    }

    private static NoRouteToHostException noRoute (String path, SftpException e)
    {
        // The SFTP message goes into the text and the original is attached with initCause, since
        // NoRouteToHostException has no constructor that takes a cause.
        NoRouteToHostException ex = new NoRouteToHostException(path + ": " + e.getMessage());
        ex.initCause(e);
        return ex;
    }
}
