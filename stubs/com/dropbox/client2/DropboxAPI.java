// Stand-in for the Dropbox SDK v1 (served by no registry, its server unreachable); keeps files in the folder named by -Ddropbox.folder.
package com.dropbox.client2;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

import com.dropbox.client2.exception.*;
import com.dropbox.client2.session.Session;

public class DropboxAPI<SESS_T extends Session> {
	protected final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public static class Entry {
		public String path;
		public boolean isDir;
		public String modified;
		public List<Entry> contents;
	}

	public static class DropboxFileInfo {
	}

	public interface UploadRequest {
		void abort();
		Entry upload() throws DropboxException;
	}

	/**
	 * Reads the local folder instead of a server, and fileLimit, hash and rev are ignored, so it
	 * never throws the 304 or 406 that the SDK gives for an unchanged hash or too many files.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = file(path, false);
		Entry e = entry(f, norm(path));
		if (list && e.isDir) {
			e.contents = new ArrayList<Entry>();
			String[] names = f.list();
			Arrays.sort(names);
			for (String n : names) {
				e.contents.add(entry(new File(f, n), (e.path.equals("/") ? "" : e.path) + "/" + n));
			}
		}
		return e;
	}

	/**
	 * The rev is ignored and the returned DropboxFileInfo is empty, while the SDK's carries the
	 * file's metadata.
	 */
	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = file(path, true);
		byte[] data;
		try {
			FileInputStream in = new FileInputStream(f);
			data = new byte[(int) f.length()];
			new DataInputStream(in).readFully(data);
			in.close();
		} catch (IOException e) {
			throw new DropboxIOException(e.toString());
		}
		try {
			os.write(data);
		} catch (IOException e) {
			throw new DropboxPartialFileException(e.toString());
		}
		if (listener != null) listener.onProgress(data.length, data.length);
		return new DropboxFileInfo();
	}

	public UploadRequest putFileOverwriteRequest(final String path, final InputStream is, final long length,
			final ProgressListener listener) throws DropboxException {
		linked();
		return new UploadRequest() {
			volatile boolean aborted;

			public void abort() {
				aborted = true;
			}

			public Entry upload() throws DropboxException {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				long last = System.currentTimeMillis();
				try {
					for (int n; (n = is.read(b)) >= 0; ) {
						if (aborted) throw new DropboxPartialFileException("upload aborted");
						buf.write(b, 0, n);
						long now = System.currentTimeMillis();
						if (listener != null && now - last >= listener.progressInterval()) {
							listener.onProgress(buf.size(), length);
							last = now;
						}
					}
					if (aborted) throw new DropboxPartialFileException("upload aborted");
					File f = new File(root(), norm(path));
					f.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(f);
					buf.writeTo(out);
					out.close();
					if (listener != null) listener.onProgress(buf.size(), length);
					return entry(f, norm(path));
				} catch (IOException e) {
					throw new DropboxIOException(e.toString());
				}
			}
		};
	}

	public void delete(String path) throws DropboxException {
		if (!file(path, false).delete()) throw new DropboxIOException("can not delete " + norm(path));
	}

	private void linked() throws DropboxUnlinkedException {
		if (!session.isLinked()) throw new DropboxUnlinkedException("session not linked");
	}

	private static File root() {
		File r = new File(System.getProperty("dropbox.folder", System.getProperty("java.io.tmpdir") + "/dropbox"));
		r.mkdirs();
		return r;
	}

	// "/", "/sub/", "sub/a.kif" -> "/", "/sub", "/sub/a.kif"
	private static String norm(String path) {
		String p = ("/" + path).replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	private File file(String path, boolean wantFile) throws DropboxException {
		linked();
		File f = new File(root(), norm(path));
		if (!f.exists() || (wantFile && !f.isFile())) {
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + norm(path) + "' not found");
		}
		return f;
	}

	private static Entry entry(File f, String path) {
		Entry e = new Entry();
		e.path = path;
		e.isDir = f.isDirectory();
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		e.modified = fmt.format(new Date(f.lastModified()));
		return e;
	}
}
