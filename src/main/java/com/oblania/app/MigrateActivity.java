/*
 * Runs a file migration from a server, or hands the migration to another activity and relays its
 * result. In mode 1, checkVersion asks the server for a version, handleVersionResponse compares it
 * with this app's version name, fetchActiveData handles an optional command list, and
 * fetchMigrateFileList gets a newline separated file list that downloadMigrateFile walks one entry
 * at a time. Each step starts from the previous step's HTTP or download callback, and each file
 * outcome goes through runOnUiThread to the next index. The activity ends with RESULT_OK when the
 * list is exhausted and RESULT_CANCELED on a fatal step.
 */
package com.oblania.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.oblania.res.Drawables;
import com.oblania.res.Ids;
import com.oblania.res.Layouts;

import com.xway.app.ActivityLauncher;
import com.xway.app.Bumper;
import com.xway.app.Downloader;
import com.xway.app.HttpHelper;
import com.xway.app.Messages;
import com.xway.web.FullWebViewActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class MigrateActivity extends AppCompatActivity {
    /**
     * Registered at construction, so it is ready before onCreate and can deliver the launched
     * activity's result to handleMigrateResult.
     */
    protected final ActivityLauncher<Intent, ActivityResult> launcher = ActivityLauncher.register(this);
    private TextView statusText;
    /**
     * Uses the 0 to 10000 scale set in onCreate, so progress is shown in hundredths of a percent.
     */
    private ZzHorizontalProgressBar progressBar;

    /**
     * A non-200 code, an empty command or an exception while parsing all still move on to
     * fetchMigrateFileList; only a cancel entry ends the activity here.
     */
    private void handleActiveDataResponse(String baseURL, int responseCode, String response) {
        if (responseCode != 200) {
            fetchMigrateFileList(baseURL);
            return;
        }
        try {
            // Only the second '|' separated piece of the response is used; a response without that
            // piece throws and falls through to the file list.
            String activeData = Bumper.split(response, '|')[1];
            String command = Bumper.RemoteCall(1026, activeData);
            if (command == null || command.length() <= 0) {
                fetchMigrateFileList(baseURL);
                return;
            }
            // Entries are comma separated key:value pairs handled in order, so a cancel entry
            // stops before any later entry runs.
            for (String dataLine : Bumper.split(command, ',')) {
                String[] dataParts = Bumper.split(dataLine, ':');
                if (dataParts.length != 0 && dataParts[0].length() != 0) {
                    String key = dataParts[0];
                    int action = -1;
                    // Keys are first mapped to action numbers; unknown keys keep -1 and match no
                    // branch below.
                    switch (key) {
                        case "cancel":
                            action = 2;
                            break;
                        case "code":
                            action = 0;
                            break;
                        case "openweb":
                            action = 3;
                            break;
                        case "session":
                            action = 1;
                            break;
                        case "tip":
                            action = 4;
                            break;
                        default:
                            break;
                    }
                    if (action == 0) {
                        if (dataParts.length > 1) {
                            Bumper.SetActiveCode(dataParts[1]);
                        }
                    } else if (action == 1) {
                        // The session value is the raw active data after its first 64 characters,
                        // not the entry's own value; shorter data leaves the session unchanged.
                        if (activeData.length() > 64) {
                            Bumper.setSession(activeData.substring(64));
                        }
                    } else if (action == 2) {
                        finishWithFailure();
                        return;
                    } else if (action == 3) {
                        if (dataParts.length >= 2) {
                            try {
                                // The value is Base64 text decoded as UTF-8 and shown as the body
                                // of a full web view; undecodable input is skipped.
                                String body = new String(Base64.decode(dataParts[1], Base64.DEFAULT), Charset.forName("UTF-8"));
                                Intent intent = new Intent(this, FullWebViewActivity.class);
                                intent.putExtra("body", body);
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    } else if (action == 4 && dataParts.length >= 2) {
                        try {
                            final String message = new String(Base64.decode(dataParts[1], Base64.DEFAULT), Charset.forName("UTF-8"));
                            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

                            // The dialog is built on the UI thread; the latch lets this loop wait
                            // for it.
                            runOnUiThread(() -> showMessageDialog(message, latch));
                            
                            // Waits until the dialog counts the latch down or 15 seconds pass,
                            // then goes on with the next entry either way.
                            latch.await(15, java.util.concurrent.TimeUnit.SECONDS);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            fetchMigrateFileList(baseURL);
        } catch (Exception e) {
            fetchMigrateFileList(baseURL);
        }
    }

    /**
     * Handles files[idx] and arranges for idx + 1 to follow, so the list is walked strictly one
     * entry at a time. A skipped, existing, wrongly sized, mismatched or failed file never stops
     * the run; once idx passes the end, including for an empty list, the bar is filled and the
     * activity finishes with success.
     */
    private void downloadMigrateFile(final String baseURL, final String[] files, int idx) {
        if (files.length == 0 || idx >= files.length) {
            if (progressBar != null) {
                progressBar.setProgress(10000);
            }
            finishWithSuccess();
            return;
        }
        try {
            // Each entry: type|path|hash|size
            String[] fileInfo = Bumper.split(files[idx], '|');
            // A non-numeric type or an entry with fewer than four pieces throws and is caught
            // below, moving to the next file.
            int fileType = Integer.parseInt(fileInfo[0]);
            String fileName = fileInfo[1];
            String localPath;
            String baseDir = null;
            // Types 1 and 4 go under internal files, type 3 under external files, and type 2 to
            // the path from Bumper.getDataFilePath, where the listed name is not used.
            if (fileType == 1) {
                String internalFilesDir = getFilesDir().getAbsolutePath();
                if (!internalFilesDir.endsWith("/")) {
                    internalFilesDir = internalFilesDir + "/";
                }
                baseDir = internalFilesDir;
                localPath = internalFilesDir + fileName;
            } else if (fileType == 2) {
                localPath = Bumper.getDataFilePath(this);
            } else if (fileType == 3) {
                String externalFilesDir = getExternalFilesDir(null).getAbsolutePath();
                if (!externalFilesDir.endsWith("/")) {
                    externalFilesDir = externalFilesDir + "/";
                }
                baseDir = externalFilesDir;
                localPath = externalFilesDir + fileName;
            } else if (fileType == 4) {
                String internalFilesDir2 = getFilesDir().getAbsolutePath();
                if (!internalFilesDir2.endsWith("/")) {
                    internalFilesDir2 = internalFilesDir2 + "/";
                }
                baseDir = internalFilesDir2;
                localPath = internalFilesDir2 + fileName;
            } else {
                runOnUiThread(() -> continueAfterUnknownType(baseURL, files, idx));
                return;
            }
            // Only types with a base directory are checked; a name that resolves outside it, for
            // example through '..', is skipped like an unknown type.
            if (baseDir != null && !isWithinDirectory(baseDir, localPath)) {
                runOnUiThread(() -> continueAfterUnknownType(baseURL, files, idx));
                return;
            }
            // An existing file is never overwritten; it is left as it is and the next entry is
            // processed.
            if (new File(localPath).exists()) {
                runOnUiThread(() -> continueAfterExistingFile(baseURL, files, idx));
                return;
            }
            String signature = fileInfo[2];
            final long expectedSize = Long.parseLong(fileInfo[3]);
            // Data goes to a sibling .tmp file that is renamed into place only after the size and
            // hash checks pass, so a partial download never sits under the real name; a leftover
            // temp file is removed first.
            final String tempPath = localPath + ".tmp";
            try {
                File tempFile = new File(tempPath);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } catch (Exception e) {
            }

            if (statusText != null) {
                String label = String.valueOf(getText(Messages.migrate_progress));
                // Shows a one-based position, for example the third of five files as 3 and 5.
                statusText.setText(String.format(label, idx + 1, files.length));
            }
            if (progressBar != null) {
                double fileProgress = idx + 1;
                double totalFiles = files.length;
                // Counts the current file as done, for example idx 1 of 4 files gives (2 / 4) *
                // 10000 = 5000.
                progressBar.setProgress((int) ((fileProgress / totalFiles) * 10000.0d));
            }

            // Encoding keeps characters such as '/', '&' and spaces in the listed name inside the
            // path parameter.
            String downloadUrl = baseURL + "?action=download&type=" + fileType + "&path=" + URLEncoder.encode(fileName);
            
            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                @Override
                public void onComplete(int responseCode) {
                    try {
                        File tempFile = new File(tempPath);
                        // The size listed with the entry must match exactly; otherwise the temp
                        // file is deleted and the entry skipped.
                        if (tempFile.length() != expectedSize) {
                            tempFile.delete();
                            runOnUiThread(() -> continueAfterSizeMismatch(baseURL, files, idx));
                            return;
                        }
                        String actualSig = Bumper.fileHash(tempPath);
                        // Compared ignoring case, so a hash listed in other letter case still
                        // matches.
                        if (actualSig.compareToIgnoreCase(signature) != 0) {
                            tempFile.delete();
                            runOnUiThread(() -> continueAfterHashMismatch(baseURL, files, idx));
                            return;
                        }
                        // Removing the four characters of ".tmp" gives back localPath.
                        String finalPath = tempPath.substring(0, tempPath.length() - 4);
                        File finalFile = new File(finalPath);
                        if (finalFile.exists()) {
                            finalFile.delete();
                        }
                        try {
                            // Parent folders are created on demand, since a listed name may
                            // contain subdirectories.
                            if (!finalFile.getParentFile().exists()) {
                                finalFile.getParentFile().mkdirs();
                            }
                        } catch (Exception e2) {
                        }
                        tempFile.renameTo(finalFile);
                        runOnUiThread(() -> continueAfterSaved(baseURL, files, idx));
                    } catch (Exception ex) {
                        runOnUiThread(() -> continueAfterSaveError(baseURL, files, idx));
                    }
                }

                @Override
                public void onFailure(int responseCode, int downloadedSize, String error) {
                    try {
                        File tempFile = new File(tempPath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        runOnUiThread(() -> continueAfterFailedDownload(baseURL, files, idx));
                    } catch (Exception e) {
                        runOnUiThread(() -> continueAfterCleanupError(baseURL, files, idx));
                    }
                }

                @Override
                public int onProgress(int reason, long totalSize, long downloadedSize, long receivedLastTime) {
                    return 0;
                }
            };

            // When the download cannot be started the entry is skipped; when it starts, the
            // listener above continues the run.
            if (!Downloader.download(downloadUrl, tempPath, 0, false, listener)) {
                runOnUiThread(() -> continueAfterDownload(baseURL, files, idx));
            }
        } catch (Exception ex) {
            runOnUiThread(() -> continueAfterDownloadFailure(baseURL, files, idx));
        }
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, and adds a separator to the
     * base so a sibling such as files2 is not taken as inside files. For example base /a/files and
     * path /a/files/../x give /a/x, which does not start with /a/files/, so the result is false;
     * the base directory itself also gives false.
     */
    private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * This and every other continueAfter method only advance to the next index; the names record
     * which outcome led there.
     */
    private void continueAfterSaved(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterSizeMismatch(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterHashMismatch(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterSaveError(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterFailedDownload(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterCleanupError(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void finishWithFailure() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    private void continueAfterUnknownType(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterExistingFile(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterDownload(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    private void continueAfterDownloadFailure(String baseURL, String[] files, int idx) {
        downloadMigrateFile(baseURL, files, idx + 1);
    }

    /**
     * If the request cannot be started the activity ends, since without a list there is nothing to
     * migrate.
     */
    private void fetchMigrateFileList(final String baseURL) {
        String url = baseURL + "?action=getMigrateFilelist";
        if (!HttpHelper.getWithTimeout(url, 8000, 600000, (responseCode, response) -> handleMigrateFileList(baseURL, responseCode, response))) {
            finishWithFailure();
        }
    }

    /**
     * Active data is optional: if this request cannot be started, the run goes straight to the
     * file list.
     */
    private void fetchActiveData(final String baseURL) {
        if (statusText != null) {
            statusText.setText(String.valueOf(getText(Messages.fetching_active_data)));
        }
        String url = baseURL + "?action=getActiveData";
        if (!HttpHelper.getWithTimeout(url, 8000, 600000, (responseCode, response) -> handleActiveDataResponse(baseURL, responseCode, response))) {
            fetchMigrateFileList(baseURL);
        }
    }

    /**
     * Each newline separated line of the body is one entry for downloadMigrateFile, starting at
     * index 0.
     */
    private void handleMigrateFileList(String baseUrl, int responseCode, String response) {
        if (responseCode != 200) {
            finishWithFailure();
            return;
        }
        try {
            String[] fileArray = Bumper.split(response, '\n');
            downloadMigrateFile(baseUrl, fileArray, 0);
        } catch (Exception e) {
            finishWithFailure();
        }
    }

    /**
     * The OK button, a cancel and an error while building the dialog all count the latch down, so
     * the waiting loop is released on each path.
     */
    private void showMessageDialog(String message, java.util.concurrent.CountDownLatch latch) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(this.getString(Messages.tip_title))
                .setIcon(Drawables.app_icon)
                .setMessage(message)
                .setNegativeButton(this.getString(Messages.ok), (dialog, which) -> {
                    latch.countDown();
                })
                .setOnCancelListener((dialog) -> {
                    latch.countDown();
                });
            builder.create().show();
        } catch (Exception e) {
            latch.countDown();
        }
    }

    /**
     * Requires a 200 response whose first '|' piece is OK and which has at least three pieces;
     * anything else ends with failure. A fourth piece is compared with this app's version name by
     * major then minor: a lower major, or an equal major with a minor not greater, refuses the
     * migration. For example 3.2 against 3.4 fails while 4.0 against 3.9 continues; unparsable
     * versions skip the comparison and continue.
     */
    private void handleVersionResponse(String baseURL, int responseCode, String response) {
        if (responseCode == 200 && response != null && response.length() >= 1) {
            String[] versionParts = Bumper.split(response, '|');
            if (versionParts.length >= 3 && versionParts[0].compareTo("OK") == 0) {
                try {
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    if (versionParts.length >= 4) {
                        try {
                            String[] currentVersionParts = Bumper.split(packageInfo.versionName, '.');
                            String[] migratedVersionParts = Bumper.split(versionParts[3], '.');
                            if (currentVersionParts.length > 0 && migratedVersionParts.length > 0) {
                                try {
                                    int currentMajor = Integer.parseInt(currentVersionParts[0]);
                                    int migratedMajor = Integer.parseInt(migratedVersionParts[0]);
                                    if (currentMajor < migratedMajor) {
                                        finishWithFailure();
                                        return;
                                    } else if (currentMajor == migratedMajor && currentVersionParts.length > 1 && migratedVersionParts.length > 1) {
                                        int currentMinor = Integer.parseInt(currentVersionParts[1]);
                                        int migratedMinor = Integer.parseInt(migratedVersionParts[1]);
                                        if (currentMinor <= migratedMinor) {
                                            finishWithFailure();
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e2) {
                        }
                    }
                    fetchActiveData(baseURL);
                } catch (Exception e3) {
                    finishWithFailure();
                }
            } else {
                finishWithFailure();
            }
        } else {
            finishWithFailure();
        }
    }

    /**
     * RESULT_OK from the launched activity becomes success here; any other code becomes failure.
     */
    private void handleMigrateResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            finishWithFailure();
            return;
        }
        finishWithSuccess();
    }


    /**
     * A trailing slash is added before the handler path, so the baseURL extra may be given with or
     * without one.
     */
    protected void checkVersion() {
        try {
            Intent intent = getIntent();
            String baseURL = intent.getStringExtra("baseURL");
            if (baseURL == null) {
                finishWithFailure();
                return;
            }
            
            if (!baseURL.endsWith("/")) {
                baseURL = baseURL + "/";
            }

            String versionUrl = baseURL + "handlers/migrator?action=getVersion";
            // Store baseUrl for later use in fetchActiveData, so action param can be added and fetched.
            final String finalBaseUrl = baseURL + "handlers/migrator";
            
            // When get returns true the flow continues in handleVersionResponse; otherwise the
            // activity ends with failure.
            if (HttpHelper.get(versionUrl, (responseCode, response) -> handleVersionResponse(finalBaseUrl, responseCode, response))) {
                return;
            }
            finishWithFailure();
        } catch (Exception ex) {
            finishWithFailure();
        }
    }

    /**
     * Reuses the incoming intent, retargeted to the component named by its package and className
     * extras, with mode 1, the value for which this class's onCreate runs checkVersion, and the
     * configured base URL. A missing extra or an activity that cannot be started ends with
     * failure.
     */
    protected void launchMigrationFlow() {
        try {
            Intent intent = getIntent();
            ComponentName componentName = new ComponentName(intent.getStringExtra("package"), intent.getStringExtra("className"));
            intent.setComponent(componentName);
            intent.putExtra("mode", 1);
            intent.putExtra("baseURL", ServerConfig.getBaseUrl());
            // If the launcher is null the activity is started without a result callback, so
            // handleMigrateResult is not reached.
            if (launcher != null) {
                launcher.launch(intent, (result) -> handleMigrateResult(result));
            } else {
                startActivity(intent);
            }
        } catch (Exception ex) {
            finishWithFailure();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_migrate);
        statusText = findViewById(Ids.migrate_status);
        progressBar = findViewById(Ids.migrate_progress);
        if (progressBar != null) {
            progressBar.setMax(10000);
            progressBar.setProgress(0);
        }
        // Initialised before either mode runs, since launchMigrationFlow reads the base URL from
        // ServerConfig.
        ServerConfig.init(getBaseContext());
        try {
            // Mode 1 migrates from the baseURL extra, mode 2 delegates to another activity, and
            // any other value, including a missing extra read as 0, ends with failure.
            int mode = getIntent().getIntExtra("mode", 0);
            if (mode == 1) {
                checkVersion();
            } else if (mode == 2) {
                launchMigrationFlow();
            } else {
                finishWithFailure();
            }
        } catch (Exception e) {
            finishWithFailure();
        }
    }
}
