/* Stand-in for the Maverick Legacy SSH client API, which no registry serves: only what MaverickTests calls, its work done by JSch. */
package com.maverick.ssh2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class Ssh2Context {

	private String cipherCS;
	private String cipherSC;
	private String macCS;
	private String macSC;
	private String publicKey;
	private int socketTimeout;

	public void setPreferredCipherCS(String name) {
		cipherCS = name;
	}

	public void setPreferredCipherSC(String name) {
		cipherSC = name;
	}

	public void setPreferredMacCS(String name) {
		macCS = name;
	}

	public void setPreferredMacSC(String name) {
		macSC = name;
	}

	public void setPreferredPublicKey(String name) {
		publicKey = name;
	}

	public void setSocketTimeout(int timeout) {
		socketTimeout = timeout;
	}

	void configure(Session session) throws JSchException {
		prefer(session, "cipher.c2s", cipherCS);
		prefer(session, "cipher.s2c", cipherSC);
		prefer(session, "mac.c2s", macCS);
		prefer(session, "mac.s2c", macSC);
		prefer(session, "server_host_key", publicKey);
		// no host key verifier is set: any host key is taken
		session.setConfig("StrictHostKeyChecking", "no");
		session.setTimeout(socketTimeout);
	}

	/** Puts the preferred algorithm first in the session's proposal, JSch's defaults after it. */
	private static void prefer(Session session, String key, String name) {
		if (name != null) {
			List<String> names = new ArrayList<String>(Arrays.asList(session.getConfig(key).split(",")));
			names.remove(name);
			names.add(0, name);
			session.setConfig(key, String.join(",", names));
		}
	}
}
