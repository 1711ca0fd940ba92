/*
 * Decides which listed files need fetching and drives their download with retries. checkForUpdates
 * reads a zlib-compressed manifest from the app's files directory and compares each entry against
 * the file on internal or external storage. It collects the stale entries in mAllFiles.
 * runDownloads sends their names in batches to Bumper.Figure, inflates each Base64 reply into a
 * file list and hands it to a new Downloader, whose callbacks record completed names, failed names
 * and error reports in the shared sets. Passes repeat until no file fails or the retry limit is
 * reached; resumeDownloads and getTotalSize reuse mAllFiles, so checkForUpdates must run first.
 */
package com.oblania.app;

import android.content.Context;
import android.util.Base64;

import com.xway.app.Bumper;
import com.xway.app.DownloadItems;
import com.xway.app.DownloadParts;
import com.xway.app.Downloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.InflaterInputStream;

public class AppUpdater {
    /**
     * Names reported done by the downloader; a completed name is not queued again in later passes.
     */
    private final HashSet<String> mCompletedNames = new HashSet<>();
    /**
     * Error strings of the form "1$<item id>$<code>" or "2$<part id>$<received>", kept without
     * duplicates and sent to the server with the next request, then cleared.
     */
    private final HashSet<String> mErrorReports = new HashSet<>();
    /**
     * Names that failed in the current pass; a non-empty set at the end of a pass triggers another
     * pass.
     */
    private final HashSet<String> mFailedNames = new HashSet<>();
    private Downloader mDownloader;
    /**
     * Manifest entries split on '|': index 0 is the type, 1 and 2 are hash values compared below,
     * 3 is the name, 4 the size in bytes and 5 the relative path.
     */
    private ArrayList<String[]> mAllFiles;
    /**
     * Checked before each file in a pass; runDownloads resets it to false on entry and returns 0
     * when it is set.
     */
    private boolean mStopped = false;

    public static DownloadService downloadService;

    public AppUpdater() {
    }

    public static void reset() {
    }

    /**
     * Deletes only versionUpdated; a maycrash flag, which also marks a fresh update in
     * checkForUpdates, is left in place.
     */
    private void clearVersionFlag(Context context) {
        String filesDir = context.getFilesDir().getAbsolutePath();
        File crashFlag = new File(filesDir + "/versionUpdated");
        if (crashFlag.exists()) {
            crashFlag.delete();
        }
    }

    /**
     * Returns 5 when a pass ends with no failed names, -11 when failures remain after 30 passes, 0
     * when stopped, and -26 if anything throws, such as a non-numeric size field.
     */
    private int runDownloads(Context context, Downloader.Listener listener, ArrayList<String[]> files) {
        int rc = 0;

        try {
            mStopped = false;
            long totalSize = 0;
            // The total size is summed from field 4 up front so the listener can show overall
            // progress before any request is made.
            for (String[] parts : files) {
                totalSize += Long.parseLong(parts[4]);
            }
            listener.onTotals(files.size(), totalSize);

            mCompletedNames.clear();

            int retry = 0;
            String lastPackage;
            ArrayList<String> cachedList = new ArrayList<>();

            // Each pass walks the whole list once; only names not yet completed are requested
            // again.
            while (retry < 30) {
                mErrorReports.clear();
                mFailedNames.clear();

                int count = files.size();
                int index = 0;
                while (index < count) {
                    if (mStopped) {
                        return 0;
                    }

                    String[] parts = files.get(index);
                    String fileName = parts[3];
                    boolean isLast = index == count - 1;

                    // Names already completed or already queued are not added again, so a retry
                    // pass asks only for files still missing.
                    if (!mCompletedNames.contains(fileName) && !cachedList.contains(fileName)) {
                        cachedList.add(fileName);
                    }

                    // Names are requested in batches of up to 20, the rest go with the last file
                    if (mFailedNames.contains(fileName) || (!isLast && cachedList.size() < 20)) {
                        // Example: with 45 pending names, requests go out at index 19 and index 39
                        // with 20 names each, and at index 44 with the remaining 5.
                        ++index;
                        continue;
                    }

                    lastPackage = "";
                    // An empty queue at a send point means every name is already completed, so
                    // retry is pushed to the limit; both loops end after the pending error reports
                    // are sent.
                    if (cachedList.size() == 0) {
                        retry = 30;
                        break;
                    } else {
                        Iterator<String> it = cachedList.iterator();
                        while (it.hasNext()) {
                            // Names are joined with '|' and the trailing separator is cut below,
                            // so a, b and c become "a|b|c".
                            lastPackage = lastPackage + it.next() + "|";
                        }
                        cachedList.clear();

                        if (lastPackage.endsWith("|")) {
                            lastPackage = lastPackage.substring(0, lastPackage.length() - 1);
                        }

                        // Pending error reports are sent along with the request
                        String lastError = "";
                        if (mErrorReports.size() > 0) {
                            Iterator<String> errIt = mErrorReports.iterator();
                            // The limit is checked after appending, so at most 102 reports are
                            // joined per request, and the clear below drops any left over.
                            int errCount = 0;
                            while (errIt.hasNext()) {
                                String err = errIt.next();
                                if (lastError.length() > 0) {
                                    lastError = lastError + ",";
                                }
                                lastError = lastError + err;
                                if (errCount > 100) {
                                    break;
                                }
                                ++errCount;
                            }
                            mErrorReports.clear();
                        }

                        // The reply is expected as Base64 of zlib-compressed UTF-8 text; a null or
                        // empty reply means no file list for this batch, and the loop moves on.
                        String response = Bumper.Figure(lastPackage, lastError);
                        if (response != null && response.length() != 0) {
                            byte[] compressed = Base64.decode(response, Base64.DEFAULT);

                            InflaterInputStream inflater =
                                    new InflaterInputStream(new ByteArrayInputStream(compressed));
                            byte[] buffer = new byte[8192];
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            int len;
                            // read returns -1 at end of stream; the loop also stops on a
                            // zero-length read.
                            while ((len = inflater.read(buffer)) > 0) {
                                bos.write(buffer, 0, len);
                            }
                            bos.flush();
                            inflater.close();
                            bos.close();

                            String fileList = bos.toString("UTF-8");
                            if (fileList.length() != 0) {
                                // The inflated list is split on '|' and passed whole to
                                // Downloader.setFiles; each batch builds a fresh Downloader and
                                // replaces mDownloader.
                                String[] fileData = Bumper.split(fileList, '|');
                                mDownloader = new Downloader(context, new Downloader.Listener() {
                                    @Override
                                    public boolean onMessage(DownloadItems.Item item, String msg) {
                                        return listener.onMessage(item, msg);
                                    }

                                    @Override
                                    public void onTotals(int count, long bytes) {
                                        listener.onTotals(count, bytes);
                                    }

                                    @Override
                                    public void onItemDone(DownloadItems.Item item, int done, int count, int failed, int tried) {
                                        // Each callback locks the set it changes before it reads
                                        // or updates that set.
                                        synchronized (AppUpdater.this.mCompletedNames) {
                                            if (!AppUpdater.this.mCompletedNames.contains(item.name)) {
                                                AppUpdater.this.mCompletedNames.add(item.name);
                                            }
                                        }

                                        listener.onItemDone(item, done, count, failed, tried);
                                    }

                                    @Override
                                    public void onItemFailed(DownloadItems.Item item, int tried, int code) {
                                        synchronized (AppUpdater.this.mFailedNames) {
                                            if (!AppUpdater.this.mFailedNames.contains(item.name)) {
                                                AppUpdater.this.mFailedNames.add(item.name);
                                            }
                                        }

                                        // An ExemptItem failure still marks the name failed, which
                                        // forces a retry pass, but it produces no error report.
                                        if (!(item instanceof DownloadItems.ExemptItem)) {
                                            synchronized (AppUpdater.this.mErrorReports) {
                                                // For example, item id 17 failing with code 3 gives
                                                // the report "1$17$3".
                                                String report = "1$" + item.id + "$" + code;
                                                if (!AppUpdater.this.mErrorReports.contains(report)) {
                                                    AppUpdater.this.mErrorReports.add(report);
                                                }
                                            }
                                        }

                                        listener.onItemFailed(item, tried, code);
                                    }

                                    @Override
                                    public void onUpToDate() {
                                        listener.onUpToDate();
                                    }

                                    @Override
                                    public void onPending(ArrayList<String[]> files) {
                                        listener.onPending(files);
                                    }

                                    @Override
                                    public void onFinished() {
                                        listener.onFinished();
                                    }

                                    @Override
                                    public void onChecking() {
                                        listener.onChecking();
                                    }

                                    @Override
                                    public void onPartFailed(int status, DownloadItems.Item item,
                                                             DownloadParts.Part part, int received) {
                                        synchronized (AppUpdater.this.mErrorReports) {
                                            // A part failure report has the form "2$<part
                                            // id>$<received>". It does not mark the file as failed.
                                            String report = "2$" + part.id + "$" + received;
                                            if (!AppUpdater.this.mErrorReports.contains(report)) {
                                                AppUpdater.this.mErrorReports.add(report);
                                            }
                                        }
                                        listener.onPartFailed(status, item, part, received);
                                    }

                                    @Override
                                    public void onProgress(int count, long bytes, long received, long total) {
                                        listener.onProgress(count, bytes, received, total);
                                    }
                                });
                                // start receives its settings from Bumper.downloadConfig; the
                                // callbacks above fill the sets that decide whether another pass
                                // runs.
                                mDownloader.setFiles(fileData);
                                mDownloader.start(Bumper.downloadConfig(context));
                            }
                        }
                        ++index;
                    }
                }

                // Reports still pending after a pass, such as those from the last batch, go out in
                // a request with an empty name list before the next pass or exit.
                if (mErrorReports.size() > 0) {
                    Iterator<String> errIt = mErrorReports.iterator();
                    lastPackage = "";
                    int errCount = 0;
                    while (errIt.hasNext()) {
                        String err = errIt.next();
                        if (lastPackage.length() > 0) {
                            lastPackage = lastPackage + ",";
                        }
                        lastPackage = lastPackage + err;
                        if (errCount > 100) {
                            break;
                        }
                        ++errCount;
                    }
                    mErrorReports.clear();
                    Bumper.Figure("", lastPackage);
                }
                // A pass with no failed names ends the loop; otherwise up to 30 passes run in
                // total.
                if (mFailedNames.size() == 0) {
                    break;
                }
                retry++;
            }

            rc = mFailedNames.size() == 0 ? 5 : -11;

        } catch (Exception e) {
            // Any exception, including a malformed size field or a reply that fails to decode or
            // inflate, maps to -26.
            rc = -26;
        } finally {
            // onFinished runs on success, on failure, on an exception and on the early return of 0
            // when stopped.
            listener.onFinished();
        }
        return rc;
    }

    /**
     * Inflates a zlib file into a String using the platform default charset; any IOException,
     * including a missing file, gives an empty string rather than null.
     */
    public static String readCompressedFile(String fileName) {
        byte[] buffer = new byte[262144];
        try (FileInputStream fis = new FileInputStream(fileName);
             InflaterInputStream iis = new InflaterInputStream(fis)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            while ((len = iis.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            bos.close();
            return bos.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns 5 when nothing needs downloading, 7 when downloading is not allowed now or external
     * storage is unavailable, 4 after a full successful download, -25 when version.dat is missing
     * or empty, or otherwise the runDownloads code.
     */
    public int checkForUpdates(Context context, Downloader.Listener listener) {

        String filesDir = context.getFilesDir().getAbsolutePath();

        // Either flag file marks the first check after an update. It switches types 1 and 2 to
        // fileDigest against field 1, and types 9 and 11 from a size check to a checksum.
        boolean justUpdated = false;
        File crashFlag = new File(filesDir + "/versionUpdated");
        if (crashFlag.exists()) {
            justUpdated = true;
        } else {
            crashFlag = new File(filesDir + "/maycrash");
            if (crashFlag.exists()) {
                justUpdated = true;
            }
        }

        String fileName = filesDir + "/version.dat";
        String fileList = readCompressedFile(fileName);
        // A missing or unreadable manifest returns -25 before the listener is called.
        if (fileList == null || fileList.isEmpty()) {
            return -25;
        }

        StringTokenizer tokens = new StringTokenizer(fileList, "\n");

        String internalDirPrefix = filesDir + "/";
        // getExternalFilesDir returns null while external storage is unavailable.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null) {
            return 7;
        }
        String externalDirPrefix = externalDir.getAbsolutePath() + "/";

        // When UserData already exists on external storage, manifest entries under UserData/ are
        // skipped.
        boolean externalDataExists =
                new File(externalDirPrefix + "UserData").exists();

        listener.onChecking();

        mAllFiles = new ArrayList<>();
        boolean libChanged = false;
        // Each line is one entry; types other than 1, 2, 9 and 11 are never queued.
        while (tokens.hasMoreTokens()) {
            String[] fileData = Bumper.split(tokens.nextToken(), '|');
            // A non-numeric type throws NumberFormatException out of checkForUpdates, since
            // nothing here catches it.
            int fType = Integer.parseInt(fileData[0]);
            boolean needDownload = false;
            // Type 1 files live under the internal files directory at the path in field 5.
            if (fType == 1) {
                if (justUpdated) {
                    String hash = Bumper.fileDigest(new File(internalDirPrefix + fileData[5]));
                    if (hash == null || hash.compareTo(fileData[1]) != 0) {
                        needDownload = true;
                    }
                } else {
                    String hash = Bumper.checksum(internalDirPrefix + fileData[5]);
                    if (hash == null || hash.compareTo(fileData[2]) != 0) {
                        needDownload = true;
                    }
                }
            } else if (fType == 2) {
                // Type 2 is checked at Bumper.libraryPath, not at a manifest path, so field 5 is
                // not used for it.
                if (justUpdated) {
                    String hash = Bumper.fileDigest(new File(Bumper.libraryPath(context)));
                    if (hash == null || hash.compareTo(fileData[1]) != 0) {
                        needDownload = true;
                    }
                } else {
                    String hash = Bumper.checksum(Bumper.libraryPath(context));
                    if (hash == null || hash.compareTo(fileData[2]) != 0) {
                        needDownload = true;
                    }
                }
                if (needDownload) {
                    libChanged = true;
                }
            } else if ((fType == 9 || fType == 11) &&
                    !(externalDataExists && fileData[5].startsWith("UserData/"))) {
                // Types 9 and 11 live under the external files directory.
                String path = externalDirPrefix + fileData[5];
                if (justUpdated) {
                    String hash = Bumper.checksum(path);
                    if (hash == null || hash.compareTo(fileData[2]) != 0) {
                        needDownload = true;
                    }
                } else {
                    // Outside a fresh update only existence and exact byte length are checked; a
                    // 1000-byte file against a field 4 of "1024" is fetched again.
                    File f = new File(path);
                    if (!f.exists() || f.length() != Long.parseLong(fileData[4])) {
                        needDownload = true;
                    }
                }
            }
            if (needDownload) {
                mAllFiles.add(fileData);
            }
        }

        // With nothing stale, the listener is told, versionUpdated is removed and the state is
        // marked up to date.
        if (mAllFiles.size() == 0) {
            listener.onUpToDate();
            clearVersionFlag(context);
            Bumper.markUpToDate(context);
            return 5;
        }

        // This runs before the canDownload check, so a changed library is recorded even when the
        // method then returns 7.
        if (libChanged) {
            Bumper.markLibraryChanged(context);
        }

        if (!Bumper.canDownload(context)) {
            return 7;
        }

        listener.onPending(mAllFiles);

        int result = runDownloads(context, listener, mAllFiles);

        // A full successful run reports 5 from runDownloads and is returned here as 4; every other
        // code is passed through unchanged.
        if (result == 5) {
            try {
                // Exceptions from the notification are ignored so they cannot change the result.
                if (downloadService != null) {
                    downloadService.finishDownloadNotification();
                }
            } catch (Exception ignored) {
            }
            clearVersionFlag(context);
            return 4;
        }
        return result;
    }

    public int resumeDownloads(Context context, Downloader.Listener listener) {
        // Reruns the download loop over the list from the last checkForUpdates; before any check,
        // mAllFiles is null, the loop throws inside runDownloads and the result is -26.
        return runDownloads(context, listener, mAllFiles);
    }

    public long getTotalSize() {
        long total = 0;
        // Sums field 4 of each pending entry; throws NullPointerException if checkForUpdates has
        // not run yet.
        for (String[] fileData : mAllFiles) {
            total += Long.parseLong(fileData[4]);
        }
        return total;
    }
}
