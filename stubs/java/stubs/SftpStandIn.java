/*
 * Stand-in for the SFTP server that holds the active workers file: Apache MINA SSHD serving one folder, with a
 * password login and a host key generated at start.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpStandIn implements Closeable {

	private final SshServer server;

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port the port, or 0 for one that the system hands out
	 * @param root the folder that the server serves as its root
	 */
	public SftpStandIn(int port, Path root, String username, String password) throws IOException {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		server.start();
	}

	public int getPort() {
		return server.getPort();
	}

	/**
	 * The server's public host key, as in a .pub file: its type and its Base64 encoding.
	 */
	public String getHostKey() throws IOException, GeneralSecurityException {
		return PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
	}

	@Override
	public void close() throws IOException {
		server.stop(true);
	}
}
