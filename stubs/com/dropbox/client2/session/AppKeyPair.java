// Stand-in for the Dropbox SDK v1 (served by no registry, its server unreachable); keeps files in the folder named by -Ddropbox.folder.
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
