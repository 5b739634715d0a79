/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.ssh;

public interface SshAuthentication {
	int COMPLETE = 1;
	int FAILED = 2;
}
