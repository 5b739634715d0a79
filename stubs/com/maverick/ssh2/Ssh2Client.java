/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.maverick.ssh.ChannelEventListener;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SshException;
import com.sshtools.net.SocketTransport;

public class Ssh2Client implements SshClient {

	private final SocketTransport transport;
	private final Session session;

	public Ssh2Client(final SocketTransport transport, String username, Ssh2Context context) throws SshException {
		this.transport = transport;
		try {
			session = new JSch().getSession(username, transport.getInetAddress().getHostAddress(), transport.getPort());
			// the SSH session runs over the transport's own socket
			session.setSocketFactory(new SocketFactory() {
				public Socket createSocket(String host, int port) {
					return transport;
				}
				public InputStream getInputStream(Socket socket) throws IOException {
					return socket.getInputStream();
				}
				public OutputStream getOutputStream(Socket socket) throws IOException {
					return socket.getOutputStream();
				}
			});
			context.configure(session);
		} catch (JSchException e) {
			throw new SshException(e);
		}
	}

	public int authenticate(SshAuthentication auth) throws SshException {
		try {
			boolean tcpNoDelay = transport.getTcpNoDelay();
			session.setPassword(((PasswordAuthentication) auth).getPassword());
			session.connect();
			// JSch turns TCP_NODELAY on as it connects: put back what was set on the transport
			transport.setTcpNoDelay(tcpNoDelay);
			return SshAuthentication.COMPLETE;
		} catch (JSchException e) {
			if (String.valueOf(e.getMessage()).startsWith("Auth fail")) {
				return SshAuthentication.FAILED;
			}
			throw new SshException(e);
		} catch (IOException e) {
			throw new SshException(e);
		}
	}

	/**
	 * The listener argument is ignored in this stub, whereas the Maverick client attaches it to
	 * the channel to report the channel's events.
	 */
	public Ssh2Session openSessionChannel(int windowSize, int packetSize, ChannelEventListener listener) throws SshException, ChannelOpenException {
		try {
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.setLocalWindowSizeMax(windowSize);
			channel.setLocalPacketSize(packetSize);
			return new Ssh2Session(channel);
		} catch (JSchException e) {
			throw new SshException(e);
		}
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	public void disconnect() {
		session.disconnect();
	}
}
