/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.sftp;

import com.jcraft.jsch.SftpException;

/** The status an SFTP request ended with. */
public class SftpStatusException extends Exception {

	private final int status;

	public SftpStatusException(SftpException e) {
		super(e.getMessage(), e);
		status = e.id;
	}

	public int getStatus() {
		return status;
	}
}
