/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.sftp;

import java.io.OutputStream;

/** A file opened on the server for writing. */
public class SftpFile {

	final OutputStream out;

	SftpFile(OutputStream out) {
		this.out = out;
	}
}
