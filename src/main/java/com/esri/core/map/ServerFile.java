package com.esri.core.map;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class to download files that is defined in ServerFolder class.
 */
public class ServerFile {
	/**
	 * Expected total bytes: the content length of the remaining range plus bytes already on disk.
	 */
	protected long _downloadSize;
	private UserCredentials credentials;
	private ProgressListener progressListener;
	private ServerFolder parent;
	private String name;
	private String url;
	private String downloadDirectory;

	/**
	 * Creates a file entry belonging to the given folder.
	 */
	public ServerFile(ServerFolder parent) {
		this.parent = parent;
	}

	/**
	 * ServerFile constructor constructs ServerFile from url.
	 * 
	 * @param url
	 *            the url of the file to be added to a file list view.
	 * @throws MalformedURLException
	 */
	public ServerFile(String url) throws MalformedURLException {
		// Name is the last path segment of the URL, e.g. "/a/b/data.zip" gives "data.zip".
		URL fileUrl = new URL(url);
		String pathToMap = fileUrl.getPath();

		File tempFile = new File(pathToMap);
		name = tempFile.getName();
		this.url = url;
	}

	/**
	 * Parses a ServerFile object from json.
	 * 
	 * @param jsonParser
	 *            JsonParser object
	 * @param folder
	 *            parent ServerFolder object
	 * @param credentials
	 *            UserCredentials
	 */
	public static ServerFile fromJson(JsonParser jsonParser, ServerFolder folder,
			UserCredentials credentials) throws JsonParseException, IOException {
		ServerFile serverFile = null;

		if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
			serverFile = new ServerFile(folder);
			serverFile.setCredentials(credentials);

			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if (fieldname.equals("name")) {
					serverFile.name = jsonParser.getText();
				} else if (fieldname.equals("url")) {
					serverFile.url = jsonParser.getText();
				} else {
					jsonParser.skipChildren();
				}
			}
		}

		return serverFile;
	}

	/**
	 * Returns the name of the file.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the parent folder if exists, null otherwise.
	 */
	public ServerFolder getParent() {
		return parent;
	}

	/**
	 * Returns the url of the file online.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the path of the file locally.
	 */
	public String getPath() {
		// A download directory set by download() takes priority over the parent folder's path.
		File localPath;
		if (downloadDirectory != null)
			localPath = new File(downloadDirectory, name);
		else if (parent != null)
			localPath = new File(parent.getPath(), name);
		else
			localPath = new File(name);

		return localPath.getPath();
	}

	/**
	 * Sets the user credentials to be used with services hosted online(ie.
	 * ArcGIS.com).
	 * 
	 * @param credentials
	 *            UserCredentials object to be used during the authentication.
	 */
	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	@Override
	public String toString() {
		return name + "\r";
	}

	/**
	 * Download the file from the server and save it in the local path as
	 * specified. All of the intermediate folders will be created as needed.
	 * 
	 * @param localPath
	 *            the destination directory to download the file to
	 * @return file downloaded
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public File download(File localPath) throws EsriSecurityException,
			Exception {
		return download(localPath, false);

	}

	/**
	 * Download the file from the server and save or rename it in the local path
	 * as specified. All of the intermediate folders will be created as needed.
	 * 
	 * @param localPath
	 *            of the file to download to
	 * @param renameFileToItemName
	 *            when true the file is saved under the given path and name;
	 *            when false the file keeps its original name and is saved in
	 *            the given directory
	 * @return file downloaded
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public File download(File localPath, boolean renameFileToItemName)
			throws EsriSecurityException, Exception {
		File local; // the partially downloaded file

		if (!renameFileToItemName) {
			// Rejects names such as "..", "." or "a/b" coming from server JSON, so the file cannot
			// be written outside localPath. A null name is not checked here.
			if (name != null && !isSingleSegment(name))
				throw new IOException("Invalid file name: " + name);
			downloadDirectory = localPath.getPath();
			File target = new File(localPath, name);
			local = new File(localPath, name + ".part");
			localPath = target;
		} else {
			downloadDirectory = localPath.getParent();
			local = new File(downloadDirectory, localPath.getName()
					+ ".part");

		}

		// if file doesn't exist, we start downloading.
		if (!localPath.exists()) {
			long downloadedSoFar = 0;
			// If we happened to start downloading this file before, it has a
			// '.part' extension
			if (local.exists()) // see if we download it partially before
			{
				// The ".part" length is the resume offset sent to the fetch, so the server must
				// honour the range for the appended bytes to line up.
				downloadedSoFar = local.length(); // resume from the partial
													// size
			} else { // start downloading from scratch.
						// create missing intermediate folders
				File filePath = local.getParentFile();
				// getParentFile can be null for a bare relative name.
				if (filePath != null && !filePath.exists())
					filePath.mkdirs();

				local.createNewFile(); // Create an empty temp file and we will
										// download to that one.
			}

			InputStream inputStream = null;
			RandomAccessFile outputStream = null;
			boolean completed;
			try {
				inputStream = ServiceFetcher.fetchStream(
						url,
						null,
						downloadedSoFar,
						RequestContext.create(
								url, credentials),
						new ResponseListener() {
							@Override
							public boolean onResponseInterception(
									HttpResponse resp) {
								if (resp != null) {
									HttpEntity entity = resp.getEntity();
									if (entity != null)
										_downloadSize = entity
												.getContentLength();
								}
								return false;
							}
						});
				outputStream = new RandomAccessFile(local.getAbsoluteFile(),
						"rw");

				_downloadSize += downloadedSoFar;
				// Writing starts at the end of the partial data, so earlier bytes are kept.
				outputStream.seek(downloadedSoFar);

				byte data[] = new byte[1024];
				int count;
				long total = downloadedSoFar;

				while ((count = inputStream.read(data)) != -1) {
					// stop if the current thread was interrupted.
					if (Thread.currentThread().isInterrupted()) {
						break;
					}

					outputStream.write(data, 0, count);
					total += count;
					notifyProgress(total);
				}

				// Only an uninterrupted loop counts as complete, and only then is ".part" renamed.
				// An exception leaves the partial file in place.
				completed = !Thread.currentThread().isInterrupted();

			} finally {
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

			if (completed) {
				// On completion, removing the "part" from the filename.
				local.renameTo(localPath);
			}

		}

		return localPath;
	}

	private static boolean isSingleSegment(String fileName) {
		return !fileName.equals(".") && !fileName.equals("..")
				&& new File(fileName).getName().equals(fileName);
	}

	private void notifyProgress(long totalRead) {
		if (progressListener != null)
			progressListener.reportProgress(getName(), totalRead, _downloadSize);
	}

	public static interface ProgressListener {
		void reportProgress(String current, long totalRead, long totalSize);
	}
}
