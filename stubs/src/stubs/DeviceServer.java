// Stand-in for the device: a small SFTP server (Apache MINA SSHD) on 127.0.0.1 that serves a
// local folder as the device's root "/" to one user with a password. Test and example use only.
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class DeviceServer
{
    /** Starts the server; port 0 takes a free one, see {@link SshServer#getPort()}. */
    public static SshServer start (int port, Path root, String user, String password) throws Exception
    {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        sshd.start();
        return sshd;
    }

    /** Arguments: port, folder, user, password. */
    public static void main (String[] args) throws Exception
    {
        SshServer sshd = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
        System.out.println("Device stand-in on 127.0.0.1:" + sshd.getPort() + " serving " + args[1]);
        Thread.currentThread().join();
    }
}
