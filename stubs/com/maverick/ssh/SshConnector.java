/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.common.ssh.SshException;
import com.sshtools.net.SocketTransport;

public class SshConnector {

	private final Ssh2Context context = new Ssh2Context();

	public static SshConnector createInstance() {
		return new SshConnector();
	}

	public Ssh2Context getContext() throws SshException {
		return context;
	}

	public SshClient connect(SocketTransport transport, String username) throws SshException {
		return new Ssh2Client(transport, username, context);
	}
}
