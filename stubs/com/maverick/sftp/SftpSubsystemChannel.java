/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

public class SftpSubsystemChannel {

	private static final int OPEN_APPEND = 4;

	private final ChannelSftp channel;

	public SftpSubsystemChannel(ChannelSftp channel) {
		this.channel = channel;
	}

	/** Opens the file for writing, the one way it is used here: appended to where the flags ask for it, else created or truncated. */
	public SftpFile openFile(String path, int flags) throws SftpStatusException {
		try {
			return new SftpFile(channel.put(path, (flags & OPEN_APPEND) != 0 ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE));
		} catch (SftpException e) {
			throw new SftpStatusException(e);
		}
	}
}
