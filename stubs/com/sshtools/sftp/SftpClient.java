/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.sshtools.sftp;

import java.io.InputStream;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Session;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SshException;

public class SftpClient {

	private final ChannelSftp channel;

	/** Works over a session whose sftp subsystem is started. */
	public SftpClient(Ssh2Session session) {
		channel = session.getChannel();
	}

	/** Opens a session channel of its own. */
	public SftpClient(SshClient client) throws SshException, ChannelOpenException {
		this(startSftp(((Ssh2Client) client).openSessionChannel(1024 * 1024, 16 * 1024, null)));
	}

	private static Ssh2Session startSftp(Ssh2Session session) throws SshException {
		session.startSubsystem("sftp");
		return session;
	}

	public SftpSubsystemChannel getSubsystemChannel() {
		return new SftpSubsystemChannel(channel);
	}

	/** Makes each missing directory along the path. */
	public void mkdirs(String dir) throws SftpStatusException {
		String path = "";
		for (String name : dir.split("/")) {
			path += name;
			try {
				if (!name.isEmpty()) {
					channel.mkdir(path);
				}
			} catch (SftpException e) {
				// made already, maybe by another client at the same time
				if (!isDirectory(path)) {
					throw new SftpStatusException(e);
				}
			}
			path += "/";
		}
	}

	private boolean isDirectory(String path) {
		try {
			return channel.stat(path).isDir();
		} catch (SftpException e) {
			return false;
		}
	}

	/** Removes a file, or a directory. */
	public void rm(String path) throws SftpStatusException {
		try {
			if (channel.lstat(path).isDir()) {
				channel.rmdir(path);
			} else {
				channel.rm(path);
			}
		} catch (SftpException e) {
			throw new SftpStatusException(e);
		}
	}

	public InputStream getInputStream(String path) throws SftpStatusException {
		try {
			return channel.get(path);
		} catch (SftpException e) {
			throw new SftpStatusException(e);
		}
	}

	public String pwd() throws SftpStatusException {
		try {
			return channel.pwd();
		} catch (SftpException e) {
			throw new SftpStatusException(e);
		}
	}

	public SftpATTRS stat(String path) throws SftpStatusException {
		try {
			return channel.stat(path);
		} catch (SftpException e) {
			throw new SftpStatusException(e);
		}
	}

	public void exit() throws SshException {
		channel.exit();
	}
}
