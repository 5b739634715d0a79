/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.ssh2;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.sshtools.common.ssh.SshException;

/** A session channel that carries the sftp subsystem, the only one this stand-in starts. */
public class Ssh2Session {

	private final ChannelSftp channel;

	Ssh2Session(ChannelSftp channel) {
		this.channel = channel;
	}

	public boolean startSubsystem(String name) throws SshException {
		if (!"sftp".equals(name)) {
			return false;
		}
		try {
			channel.connect();
			return true;
		} catch (JSchException e) {
			throw new SshException(e);
		}
	}

	public ChannelSftp getChannel() {
		return channel;
	}
}
