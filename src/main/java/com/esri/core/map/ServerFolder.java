package com.esri.core.map;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ServerFolder class gets the folder details of online items. It holds the
 * details of the parsed Json.
 *
 */
public class ServerFolder {
    protected long _totalFiles;
    private ArrayList<ServerFolder> childFolders;
    private ArrayList<ServerFile> files;
    private String url;
    private String localPath;
    private UserCredentials credentials;
    private boolean childrenLoaded;
    private ProgressListener progressListener;
    private boolean loaded;
    private FolderProgressRelay progressRelay = new FolderProgressRelay();
    private int folderLevel;
    private ServerFolder parent;
    private String name;

    /**
     * Level is the depth below the root, 0 for a parentless folder, and is used for toString
     * indentation.
     */
    private ServerFolder(ServerFolder parent) {
        folderLevel = parent != null ? parent.getFolderLevel() + 1 : 0;
        this.parent = parent;
    }

    /**
     * Creates a folder with the given name.
     *
     * @param name name of the folder
     */
    public ServerFolder(String name) {
        this.name = name;

    }

    public static ServerFolder fromJson(JsonParser jsonParser, String _name,
            UserCredentials credentials) throws JsonParseException, IOException {
        // parseFolder returns null when the parser is not at an object start, which makes the next
        // line throw a NullPointerException.
        ServerFolder serverFolder = parseFolder(jsonParser, null, credentials);

        serverFolder.name = _name;

        return serverFolder;
    }

    private static ServerFolder parseFolder(JsonParser jsonParser,
            ServerFolder parent, UserCredentials credentials)
            throws JsonParseException, IOException {
        ServerFolder folder = null;

        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            folder = new ServerFolder(parent);
            folder.setCredentials(credentials);
            parseFolderFields(jsonParser, folder, credentials);
        }

        return folder;
    }

    /**
     * Returns the name of the folder.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the url of the folder online.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the parent of the folder if any. Otherwise returns null.
     */
    public ServerFolder getParent() {
        return parent;
    }

    /**
     * Returns the list of child folders if any. Otherwise returns empty list.
     */
    public ArrayList<ServerFolder> getChildFolders() {
        if (childFolders == null)
            childFolders = new ArrayList<ServerFolder>();
        return childFolders;
    }

    /**
     * Returns list of files, that this object contains if any. Otherwise
     * returns empty list.
     */
    public ArrayList<ServerFile> getFiles() {
        if (files == null)
            files = new ArrayList<ServerFile>();
        return files;
    }

    /**
     * Returns whether this folder has files or not.
     */
    public boolean hasFiles() {
        return files != null && !files.isEmpty();
    }

    /**
     * Returns the folder level. This is used to indent the folders in
     * toString().
     *
     */
    public int getFolderLevel() {
        return folderLevel;
    }

    /**
     * Returns the path of the folder locally.
     */
    public String getPath() {
        File localPath;
        if (this.localPath != null)
            localPath = new File(this.localPath, name);
        else if (parent != null)
            localPath = new File(parent.getPath(), name);
        else
            localPath = new File(name);

        return localPath.getPath();
    }

    /**
     * Sets the user credentials to be used with services hosted online.
     *
     * @param credentials UserCredentials object to be used during the
     * authentication.
     */
    public void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Sets the ProgressListener to be notified when download progresses.
     *
     * @param listener a ProgressListener object.
     */
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Method to add a file to the list of files.
     */
    public void add(ServerFile file) {
        getFiles().add(file);
    }

    /**
     * Gets the folders and files recursively.
     *
     * @param recursive if true, also loads the listings of the children and
     * their children.
     * @throws EsriSecurityException
     * @throws Exception
     */
    public void open(boolean recursive) throws EsriSecurityException,
            Exception {
        downloadTree(recursive, false, null, 0, null);
    }

    /**
     * Downloads all the files to the specified local path.
     *
     * @throws EsriSecurityException
     * @throws Exception
     */
    public void download(String rootPath) throws EsriSecurityException,
            Exception {
        // Reset so the child listings get fetched again.
        localPath = rootPath;
        // Cleared so downloadTree walks the children again, fetching any still unloaded, instead
        // of only recursing.
        childrenLoaded = false;
        // Must run before downloadTree so _totalFiles is known when progress is first reported. It
        // is skipped without a listener.
        computeTotalFiles();
        downloadTree(true, true, rootPath, 0, progressRelay);
    }

    /**
     * Looks for a file with the specified filename within the folder
     * structure, fetching folder listings as needed (no files are
     * downloaded).
     *
     * @return the fetched file
     */
    public ServerFile findFile(String filename) throws EsriSecurityException,
            Exception {
        ServerFile foundFile = null;
        // Only already-parsed files are searched; the current folder's listing is not fetched.
        if (files != null) {

            // Look at the current folder.
            for (ServerFile file : files) {
                if (filename.equals(file.getName())) {
                    foundFile = file;
                    break;
                }
            }
        }

        if (foundFile == null && childFolders != null) {
            // Look at in the child folders.
            for (ServerFolder f : childFolders) {
                // Loads one level of the child's listing before recursing into it.
                f.downloadTree(false, false, getPath(), 0, null); // load the
                                                                  // child's
                                                                  // folder
                                                                  // listing.
                foundFile = f.findFile(filename);
                if (foundFile != null)
                    break;
            }
        }

        return foundFile;
    }

    /**
     * Looks for a folder with the specified folder name within the folder
     * structure, fetching folder listings as needed. The search is a
     * depth-first recursive search. Note that no files are downloaded.
     *
     * @return the fetched folder object with the specified name.
     */
    public ServerFolder findFolder(String folderName)
            throws EsriSecurityException, Exception {

        if (childFolders == null)
            return null;

        ServerFolder folder = null;

        // Look at the current folder.
        for (ServerFolder serverFolder : childFolders) {
            // Compares immediate children first; a child with a null name throws here.
            if (serverFolder.name.equals(folderName)) {
                folder = serverFolder;
                break;
            }
        }

        // Look at in the child folders.
        if (folder == null) {
            for (ServerFolder serverFolder : childFolders) {
                serverFolder.downloadTree(false, false, getPath(), 0, null);
                folder = serverFolder.findFolder(folderName);
                if (folder != null)
                    break;
            }
        }

        return folder;
    }

    /**
     * Moves a folder to a new parent folder.
     *
     * @param sourceFolder source folder to be moved.
     * @param newParentFolder new parent, if specified as null, this folder
     * will be used as the parent folder.
     * @return true if folder is successfully moved. Otherwise, false.
     */
    public boolean moveFolder(ServerFolder sourceFolder,
            ServerFolder newParentFolder) {
        boolean moved = false;

        // If the parent is null, use this folder.
        if (newParentFolder == null)
            newParentFolder = this;

        // Only move when a source folder and a new parent are given.
        if (sourceFolder != null
                && newParentFolder != null) {
            // Assumes sourceFolder has a parent; otherwise this throws.
            sourceFolder.parent.childFolders.remove(sourceFolder);
            sourceFolder.parent = newParentFolder;
            newParentFolder.getChildFolders().add(sourceFolder);

            moved = true;
        }

        return moved;
    }

    /**
     * Deletes a folder from its parent folder.
     *
     * @param folderToDelete the folder to be deleted from its parent folder.
     * @return true if folder is successfully deleted. Otherwise, false.
     */
    public boolean deleteFolder(ServerFolder folderToDelete) {
        boolean isDeleted = false;

        // Ignore if null is passed.
        if (folderToDelete != null && folderToDelete.parent != null) {
            // Removal is by equals, which is identity here, and the removed folder keeps its
            // parent reference.
            folderToDelete.parent.childFolders.remove(folderToDelete);

            isDeleted = true;
        }

        return isDeleted;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        StringBuilder indentBuilder = new StringBuilder();
        for (int i = 0; i < folderLevel; i++)
            indentBuilder.append("| ");
        String indent = indentBuilder.toString();

        sb.append(indent);
        sb.append("|_");
        if (name != null)
            sb.append(name);
        else
            sb.append("<root>");
        // Each entry ends with a carriage return, not a newline.
        sb.append("\r");

        if (childFolders != null)
            for (ServerFolder serverFolder : childFolders) {
                sb.append(serverFolder);
            }

        if (files != null) {
            for (ServerFile serverFile : files) {
                sb.append(indent);
                sb.append("| |_");
                sb.append(serverFile);
            }
        }

        return sb.toString();
    }

    /**
     * Returns the running count of files handed to download, threaded through the recursion so
     * numbering continues across folders.
     */
    private long downloadTree(boolean walkSubTree, boolean downloadIfNeeded,
            String localPath, long completedFileCount,
            FolderProgressRelay progress) throws EsriSecurityException,
            Exception {
        File currentPath = new File(localPath, name);
        if (downloadIfNeeded) {
            // The root is exempt, but names of nested folders come from server JSON and must be
            // single path segments to stay inside the target.
            if (parent != null && name != null && !isSingleSegment(name))
                throw new IOException("Invalid folder name: " + name);
            // mkdir does not create missing ancestors; parents are created first by the recursion
            // order.
            if (!currentPath.isDirectory())
                currentPath.mkdir();
            if (files != null) {
                for (ServerFile file : files) {
                    file.setProgressListener(progress);
                    // The count is incremented before each download, so progress shows the 1-based
                    // index of the file in progress.
                    progress.setProcessedCount(++completedFileCount);
                    file.download(currentPath);
                }
            }
        }

        if (childFolders != null) {
            if (!childrenLoaded) {

                for (ServerFolder child : childFolders) {
                    JsonParser jsonParser = null;
                    try {
                        // A loaded child keeps its listing, but parseFolderFields would append
                        // duplicates if called again, so this guard prevents duplicate entries.
                        if (!child.isLoaded()) {
                            jsonParser = RestRequestHandler
                                    .fetchJsonAuth(
                                            child.getUrl(),
                                            null,
                                            RequestContext.create(child.getUrl(),
                                                    credentials));
                            // The fetched response is parsed straight into the existing child
                            // object, which adds its files and subfolders.
                            parseFolderFields(jsonParser, child, credentials);
                            child.markLoaded();
                        }

                        if (walkSubTree)
                            completedFileCount = child.downloadTree(
                                    walkSubTree, downloadIfNeeded,
                                    currentPath.getPath(), completedFileCount,
                                    progress);
                    } finally {
                        if (jsonParser != null) {
                            try {
                                jsonParser.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                // Set only after every child loads; an exception leaves it false so the next call
                // retries.
                childrenLoaded = true;
            } else if (walkSubTree) {
                for (ServerFolder child : childFolders) {
                    completedFileCount = child.downloadTree(walkSubTree,
                            downloadIfNeeded, currentPath.getPath(),
                            completedFileCount, progress);
                }
            }

        }

        return completedFileCount;
    }

    private void markLoaded() {
        loaded = true;
    }

    private static boolean isSingleSegment(String folderName) {
        return !folderName.equals(".") && !folderName.equals("..")
                && new File(folderName).getName().equals(folderName);
    }

    private boolean isLoaded() {
        return loaded;
    }

    private static void parseFolderFields(JsonParser jsonParser,
            ServerFolder folder, UserCredentials credentials)
            throws IOException, JsonParseException {
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jsonParser.getCurrentName();
            jsonParser.nextToken();

            // The value token is already current here, so each helper starts at START_ARRAY.
            if (fieldname.equals("folders")) {
                parseChildFolders(jsonParser, folder, credentials);
            } else if (fieldname.equals("files")) {
                parseFiles(jsonParser, folder, credentials);
            } else if (fieldname.equals("name")) {
                folder.name = jsonParser.getText();
            } else if (fieldname.equals("url")) {
                folder.url = jsonParser.getText();
            } else {
                jsonParser.skipChildren();
            }
        }
    }

    private static void parseChildFolders(JsonParser jsonParser,
            ServerFolder folder, UserCredentials credentials)
            throws JsonParseException, IOException {
        ArrayList<ServerFolder> childs = folder.getChildFolders();
        // A null entry from a non-object element is added as null.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            ServerFolder child = parseFolder(jsonParser, folder, credentials);
            childs.add(child);
        }
    }

    private static void parseFiles(JsonParser jsonParser, ServerFolder folder,
            UserCredentials credentials) throws JsonParseException, IOException {
        ArrayList<ServerFile> fileList = folder.getFiles();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            ServerFile file = ServerFile.fromJson(jsonParser, folder,
                    credentials);
            // fromJson returns null for a non-object element, which throws here.
            file.setCredentials(credentials);
            fileList.add(file);
        }
    }

    private void computeTotalFiles() {
        if (progressListener != null) {
            _totalFiles = 0;

            try {
                // Loads the whole tree so the count covers every nested file. Any failure is
                // swallowed and the total stays 0.
                open(true);

                _totalFiles = countFiles(0);
            } catch (Exception e) {

            }
        }
    }

    private long countFiles(long current) {
        long count = getFiles().size() + current;

        // A folder whose child list was never created is treated as having no children.
        for (ServerFolder child : getChildFolders()) {
            count = child.countFiles(count);
        }
        return count;
    }

    public static interface ProgressListener {
        void reportProgress(long processedCount, long totalCount,
                String current, long totalRead, long totalSize);
    }

    /**
     * Adds this folder's processed count and total to each file's byte progress before forwarding
     * to the folder listener.
     */
    private final class FolderProgressRelay implements
            ServerFile.ProgressListener {
        private long processedCount;

        public void setProcessedCount(long count) {
            processedCount = count;
        }

        @Override
        public void reportProgress(String current, long totalRead,
                long totalSize) {
            if (progressListener != null)
                progressListener.reportProgress(processedCount, _totalFiles,
                        current, totalRead, totalSize);
        }
    }
}
