/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.ssh;

import com.sshtools.common.ssh.SshException;

public interface SshClient {
	int authenticate(SshAuthentication auth) throws SshException;
	boolean isConnected();
	void disconnect();
}
