// Stand-in for the Dropbox SDK v1 (served by no registry, its server unreachable); keeps files in the folder named by -Ddropbox.folder.
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);

	// Least time in ms between two onProgress calls.
	public long progressInterval() {
		return 500;
	}
}
