/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.sftp;

import java.io.FilterOutputStream;
import java.io.IOException;

public class SftpFileOutputStream extends FilterOutputStream {

	public SftpFileOutputStream(SftpFile file) {
		super(file.out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
