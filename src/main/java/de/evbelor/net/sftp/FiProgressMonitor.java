package de.evbelor.net.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

/**
 * Progress of a {@link FileInterface} transfer: init(op, src, dest, max), count(bytes), end().
 */
public interface FiProgressMonitor extends SftpProgressMonitor
{
}
