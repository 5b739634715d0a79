/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.ssh;

public class PasswordAuthentication implements SshAuthentication {

	private String password;

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
