/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.sshtools.net;

import java.io.IOException;
import java.net.Socket;

/** The TCP connection to the server, which the SSH session runs over. */
public class SocketTransport extends Socket {

	public SocketTransport(String host, int port) throws IOException {
		super(host, port);
	}
}
