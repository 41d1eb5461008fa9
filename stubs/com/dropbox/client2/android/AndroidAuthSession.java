// Stand-in for the Dropbox SDK v1 (served by no registry, its server unreachable); keeps files in the folder named by -Ddropbox.folder.
// Sign-in links at once (no browser, no server); the link state is shared by all sessions.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
	private static boolean sLinked;
	private static boolean sPending;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public void startAuthentication(Context context) {
		sLinked = true;
		sPending = true;
	}

	public boolean authenticationSuccessful() {
		return sPending;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (!sPending) throw new IllegalStateException("no authentication to finish");
		sPending = false;
		return "0";
	}

	public boolean isLinked() {
		return sLinked;
	}

	public void unlink() {
		sLinked = false;
		sPending = false;
	}
}
