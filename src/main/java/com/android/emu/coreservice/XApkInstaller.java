/*
 * Installs an XAPK archive, a ZIP holding a manifest.json, one or more APKs and optional OBB
 * expansion files. installXApkAsync runs installXApk on a new thread: parseXApk reads the manifest
 * through getZipFileManifest, expansions marked EXTERNAL_STORAGE are extracted under external
 * storage, and split APKs are extracted into a temporary folder. A single APK is only reported to
 * the listener by its path; several are written into one PackageInstaller session by
 * MergeMultiApk, whose status broadcast returns to onReceive and is matched to the listener
 * through a static map keyed by package name. unZipFile checks each output path with isInsideDir
 * before writing.
 */
package com.android.emu.coreservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class XApkInstaller {
    /**
     * Returns at once; the extraction and the listener callbacks happen on the new thread, or
     * later in the broadcast receiver. The temp folder is "xApkInstaller/" under external storage
     * and ends with a slash, so installXApk can append file names directly.
     */
    public static void installXApkAsync(final Context context, final String filePath,final XApkInstallListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File sdcard = Environment.getExternalStorageDirectory();
                final String path = sdcard.getAbsolutePath() + "/xApkInstaller/";
                Log.d("XApkInstaller", "installXApk, path=" + path);
                XApkInstaller.installXApk(context, filePath, path, listener);
            }
        }).start();
    }
    /**
     * Removes the temporary folder used by installXApkAsync together with everything in it.
     */
    public static void deleteTemp(){
        File sdcard = Environment.getExternalStorageDirectory();
        final String path = sdcard.getAbsolutePath() + "/xApkInstaller/";
        Log.d("XApkInstaller", "deleteTemp, path=" + path);
        File file = new File(path);
        if(file != null){
            deleteFile(file);
        }

    }
    /**
     * Depth-first: a directory's children are deleted before the directory itself, because
     * File.delete only removes empty directories.
     */
    private static  void deleteFile(File file){
        if (file.isDirectory()){
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++){
                File f = files[i];
                deleteFile(f);
            }
            file.delete();
        }else if (file.exists()){
            file.delete();
        }
    }


    /**
     * Null arguments return without calling the listener. Each failure path calls the listener
     * once with -1 and a message and then returns. OBB expansions are extracted before any APK, so
     * a failed expansion stops the install before any APK is written.
     */
    private static void installXApk(Context context,final String xApkFilePath,final String path,final XApkInstallListener listener) {
        if (xApkFilePath == null || path == null || listener == null) {
            return;
        }

        try {
            XApkInfo xApkInfo = parseXApk(xApkFilePath);
            if (xApkInfo == null) {
                listener.callback(-1, null, "解析xapk文件失败。");
                return;
            }

            //预先解压obb文件
            List<Expansions> listExp = xApkInfo.expansions;
            if (listExp != null && !listExp.isEmpty()) {
                for (Expansions exp : listExp) {
                    String install_location = exp.install_location;
                    // Expansions with any other install_location are skipped.
                    if (install_location.equals("EXTERNAL_STORAGE")) {
                        String extobb_path = Environment.getExternalStorageDirectory().getPath();
                        String path_temp = exp.install_path;
                        // Keeps the directory part of install_path. Example:
                        // "Android/obb/com.x/main.obb" gives "Android/obb/com.x/", so the folder
                        // <external>/Android/obb/com.x/ is created before the file is written.
                        int lastSlash = path_temp.lastIndexOf("/");
                        StringBuilder sb = new StringBuilder(extobb_path);
                        sb.append("/");
                        String newpath = path_temp.substring(0, lastSlash + 1);

                        sb.append(newpath);
                        // Checked before mkdirs so that an install_path containing ".." cannot
                        // create folders outside external storage.
                        if (!isInsideDir(extobb_path, sb.toString())) {
                            listener.callback(-1, null, "解压obb文件失败。");
                            return;
                        }
                        File s = new File(sb.toString());
                        if (!s.exists()) {
                            s.mkdirs();
                        }

                        sb = new StringBuilder(extobb_path);
                        sb.append("/");
                        sb.append(exp.install_path);

                        // fullPath is the exact target file; unZipFile checks it against external
                        // storage again.
                        boolean ret = unZipFile(xApkFilePath, exp.file, extobb_path, sb.toString());
                        if (!ret) {
                            listener.callback(-1, null, "解压obb文件失败。");
                            return;
                        }
                    }
                }
            }

            //最后解压apk文件
            List<String> unPackApk = new ArrayList<>();
            List<SplitApks> splitApks = xApkInfo.split_apks;
            if (splitApks != null && !splitApks.isEmpty()) {
                for (SplitApks apk : splitApks) {
                    // Without fullPath the entry lands at path + "/" + file. unPackApk records
                    // path + file, which names the same file because path already ends with "/".
                    boolean bRet = unZipFile(xApkFilePath, apk.file, path, null);
                    if (!bRet) {
                        listener.callback(-1, null, "解压apk文件失败。");
                        return;
                    }

                    StringBuilder sb = new StringBuilder(path);
                    sb.append(apk.file);
                    unPackApk.add(sb.toString());
                }

                // A single APK is not installed here: its extracted path goes back to the listener
                // with result 0, for the caller to install.
                if(unPackApk.size() == 1){
                    String installPath = unPackApk.get(0);

                    Log.d("XApkInstaller", "SUCCESS:Single install, path=" + installPath);
                    listener.callback(0, installPath, "解压apk文件成功。");
                    return;
                }
                MergeMultiApk multiApk = new MergeMultiApk();
                // Returns before installation finishes; the outcome arrives through
                // MergeMultiApk.onReceive.
                multiApk.doMergeAsync(context, unPackApk, xApkInfo.package_name, listener);
            } else {
                // Reached when the manifest lists no split_apks.
                listener.callback(-1, null, "解压xapk manifest.json文件异常。");
            }

        } catch (Exception e) {
            e.printStackTrace();
            listener.callback(-1, null, "解压apk文件异常。");
        }
    }

    /**
     * Returns null if the manifest is missing, empty or not JSON, or if any required key
     * (package_name, xapk_version, name, min_sdk_version, target_sdk_version, total_size) is
     * absent or of the wrong type. split_apks and expansions are optional and stay null when
     * absent or empty, which installXApk checks for.
     */
    private static XApkInfo parseXApk(String path) {
        XApkInfo xApkInfo = null;
        try {
            String manifest = getZipFileManifest(path);
            if (manifest == null || manifest.isEmpty()) {
                return null;
            }

            JSONObject json = new JSONObject(manifest);
            xApkInfo = new XApkInfo();

            //Parse split apks info
            JSONArray split_apks = json.optJSONArray("split_apks");
            if (split_apks != null && split_apks.length() > 0) {
                xApkInfo.split_apks = new ArrayList<>();
                for (int index = 0; index < split_apks.length(); index++) {
                    SplitApks apk = new SplitApks();
                    JSONObject obj = split_apks.getJSONObject(index);
                    apk.file = obj.getString("file");
                    apk.id = obj.getString("id");
                    xApkInfo.split_apks.add(apk);
                }
            }
            xApkInfo.package_name = json.getString("package_name");
            xApkInfo.xapk_version = json.getInt("xapk_version");
            xApkInfo.name = json.getString("name");
            xApkInfo.min_sdk_version = json.getString("min_sdk_version");
            xApkInfo.target_sdk_version = json.getString("target_sdk_version");
            xApkInfo.total_size = json.getLong("total_size");

            //Parse expansions info
            JSONArray expansions = json.optJSONArray("expansions");
            if (expansions != null && expansions.length() > 0) {
                xApkInfo.expansions = new ArrayList<>();
                for (int index = 0; index < expansions.length(); index++) {
                    JSONObject obj = expansions.getJSONObject(index);
                    Expansions exp = new Expansions();
                    exp.file = obj.getString("file");
                    exp.install_location = obj.getString("install_location");
                    exp.install_path = obj.getString("install_path");
                    xApkInfo.expansions.add(exp);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return xApkInfo;
    }

    /**
     * Copies the first entry whose name equals eachFile. Returns true only when that entry is
     * found and fully written, and false when no entry matches, the target lies outside
     * outPathString, or an IOException occurs.
     */
    private static boolean unZipFile(String zipFileString, String eachFile, String outPathString, String fullPath) {
        try {
            File file = new File(zipFileString);
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entriesEnum = zipFile.entries();
            ZipEntry entry = null;
            while (entriesEnum.hasMoreElements()) {
                entry = entriesEnum.nextElement();
                if (entry.getName().equals(eachFile)) {
                    Log.d("XApkInstaller", "unZipFile find target=" + eachFile);
                    String outPutFile = null;
                    // Without a fullPath the output goes to outPathString/eachFile, and
                    // outPathString is created first if needed.
                    if (fullPath == null || fullPath.equals("")) {
                        File temp = new File(outPathString);
                        if (!temp.exists()) {
                            temp.mkdirs();
                            Log.i("XApkInstaller", "unZipFile create file " + temp);
                        }
                        StringBuilder sb = new StringBuilder(outPathString);
                        sb.append("/");
                        sb.append(eachFile);
                        outPutFile = sb.toString();
                    } else {
                        outPutFile = fullPath;
                    }
                    if (!isInsideDir(outPathString, outPutFile)) {
                        Log.i("XApkInstaller", "unZipFile invalid output path " + outPutFile);
                        return false;
                    }
                    // Uses 81920-byte buffers normally and 8192000-byte buffers for large entries.
                    // Example: a 600,000,000-byte entry takes the larger size; getSize returns -1
                    // when the size is unknown, which falls into the small case.
                    long entrySize = entry.getSize();
                    int oneSize = 81920;
                    if (entrySize > 500000000L) {
                        oneSize = 8192000;
                    }
                    BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                    OutputStream outputStream = new FileOutputStream(new File(outPutFile));
                    BufferedOutputStream bos = new BufferedOutputStream(outputStream, oneSize);
                    byte[] buffer = new byte[oneSize];
                    int len = bis.read(buffer);
                    while (-1 != len) {
                        bos.write(buffer, 0, len);
                        len = bis.read(buffer);
                    }

                    bos.flush();
                    bos.close();
                    bis.close();

                    return true;
                }
            }
        } catch (IOException ioe) {
            Log.i("XApkInstaller", "IOError :" + ioe);
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Example:
     * base "/sdcard" with target "/sdcard/../data/x" resolves to "/data/x" and fails; "/sdcard2/x"
     * also fails because the prefix checked is "/sdcard/", with its trailing separator.
     */
    private static boolean isInsideDir(String baseDir, String target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String dest = new File(target).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return dest.equals(base) || dest.startsWith(prefix);
    }

    /**
     * Only an entry named exactly "manifest.json" at the archive root counts. Its lines are joined
     * with no separator, which JSON does not need. Returns an empty string when no such entry
     * exists and null on an IOException.
     */
    private static String getZipFileManifest(String path) {
        StringBuilder manifest = new StringBuilder();
        try {
            File file = new File(path);
            ZipFile zipFile = new ZipFile(file);
            // 获取ZipFile中所有的ZipEntry

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals("manifest.json")) {
                    Scanner in = new Scanner(zipFile.getInputStream(entry));
                    while (in.hasNextLine()) {
                        String line = in.nextLine();
                        manifest.append(line);
                    }
                    in.close();
                    break;
                }
            }

            //Close the zip file
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return manifest.toString();
    }

    /**
     * Manifest fields as filled by parseXApk; the install path reads only split_apks, package_name
     * and expansions.
     */
    private static class XApkInfo {
        List<SplitApks> split_apks;
        String package_name;
        int xapk_version;
        String name;
        String min_sdk_version;
        String target_sdk_version;
        long total_size;
        List<Expansions> expansions;
    }

    /**
     * One split_apks entry; file is the entry name inside the archive.
     */
    private static class SplitApks {
        String file;
        String id;
    }

    /**
     * One expansions entry; file is the archive entry name and install_path is relative to
     * external storage.
     */
    private static class Expansions {
        String file;
        String install_location;
        String install_path;
    }


    /**
     * Writes several extracted APKs into a single PackageInstaller session and receives the
     * installer's status broadcast. That broadcast is delivered to a receiver instance created by
     * the system rather than to this object, so the listener is kept in a static map.
     */
    public static class MergeMultiApk extends BroadcastReceiver {

        /**
         * Static so onReceive can find the listener registered by doMergeAsync. Entries are keyed
         * by package name, so a later install of the same package replaces the earlier listener.
         */
        private static Map<String, XApkInstallListener> sInstallListeners = new HashMap<>();

        private PackageInstaller.Session mSession;

        /**
         * Returns true once the session is committed, which only means the request reached the
         * installer; the outcome comes later through onReceive. On failure the session is
         * abandoned, the listener gets -1 and false is returned.
         */
        public boolean doMergeAsync(Context context, List<String> unPackApk, String pkg, XApkInstallListener listener) {
            if (context == null || unPackApk == null || unPackApk.isEmpty() || pkg == null || listener == null) {
                return false;
            }

            int result = -1;
            try {
                // Registered before the commit so the listener is already in place when the status
                // broadcast arrives.
                sInstallListeners.put(pkg, listener);

                mSession = initSession(context);
                for (String path : unPackApk) {
                    addApkToInstallSession(path, mSession);
                }

                // Explicit component plus action; onReceive checks the action and reads
                // installPackage to find the listener.
                final Intent broadcastIntent = new Intent(context, MergeMultiApk.class);
                broadcastIntent.setAction("android.intent.action.xapk_installer");
                broadcastIntent.putExtra("installPackage", pkg);
                commitSession(context, mSession, broadcastIntent);

                result = 0;
            } catch (Exception e) {
                e.printStackTrace();
                // mSession is null if initSession itself threw, and abandonSession accepts that.
                abandonSession(mSession);
                listener.callback(-1, null, "安装apk文件异常。");
            }
            return (result == 0);
        }

        /**
         * Maps the installer's EXTRA_STATUS to a listener callback, with 0 for success or pending
         * confirmation and -1 for everything else.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "android.intent.action.xapk_installer".equals(intent.getAction())) {
                Log.e("XApkInstaller", intent.getAction());

                final Bundle extras = intent.getExtras();
                int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
                String statusMessage = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                String packName = extras.getString("installPackage");

                XApkInstallListener installListener = sInstallListeners.get(packName);
                switch (status) {
                    // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
                    // Activity. The listener is told 0 as soon as the confirmation screen is
                    // launched, before the user has answered.
                    case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                        // The user has to confirm the install.
                        try {
                            Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(confirmIntent);

                            if (installListener != null) {
                                Log.d("XApkInstaller", "SUCCESS:Confirm Intent Install");
                                installListener.callback(0, null, "解压apk文件成功。");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (installListener != null) {
                                Log.d("XApkInstaller", "PackageInstaller Exception");
                                installListener.callback(-1, null, "安装apk文件异常。");
                            }
                        }
                        break;
                    }

                    case PackageInstaller.STATUS_SUCCESS: {
                        if (installListener != null) {
                            Log.d("XApkInstaller", "PackageInstaller STATUS_SUCCESS");
                            installListener.callback(0, null, "Install succeeded!");
                        }
                        break;
                    }

                    case PackageInstaller.STATUS_FAILURE:
                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                    case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    case PackageInstaller.STATUS_FAILURE_INVALID:
                    case PackageInstaller.STATUS_FAILURE_STORAGE: {
                        if (installListener != null) {
                            // The failure message includes the numeric status and the installer's
                            // own message.
                            String errStr = "Install failed! " + status + ", " + statusMessage;
                            Log.d("XApkInstaller", errStr);
                            installListener.callback(-1, null, errStr);
                        }
                        break;
                    }
                    default:
                        if (installListener != null) {
                            String errStr = "Unrecognized status received from installer: " + status;
                            Log.d("XApkInstaller", errStr);
                            installListener.callback(-1, null, errStr);
                        }
                        break;
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private static void abandonSession(PackageInstaller.Session session) {
            if (session != null) {
                session.abandon();
                session.close();
            }
        }

        /**
         * Creates and opens a new full-install session; the caller owns it and has to commit or
         * abandon it.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private static PackageInstaller.Session initSession(Context context) throws IOException {
            final PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            final int sessionId = packageInstaller.createSession(params);

            return packageInstaller.openSession(sessionId);
        }

        /**
         * Streams the file in 16384-byte chunks into a session entry named after the file's base
         * name, declaring the file's full length up front.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private static void addApkToInstallSession(String path, PackageInstaller.Session session) throws IOException {
            // The file size is passed to openWrite() along with the name.
            try (OutputStream packageInSession = session.openWrite(getFileName(path), 0, new File(path).length());
                 InputStream is = new BufferedInputStream(new FileInputStream(path))) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = is.read(buffer)) >= 0) {
                    packageInSession.write(buffer, 0, n);
                }
            }
        }

        /**
         * FLAG_UPDATE_CURRENT with request code 0 makes this commit's extras, including
         * installPackage, replace those of any existing matching PendingIntent. Exceptions are
         * printed and rethrown so doMergeAsync abandons the session.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private static void commitSession(Context context, PackageInstaller.Session session, final Intent broadcastIntent) {
            try {
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(pendingIntent.getIntentSender());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * Returns the text after the last separator. Example: "/sdcard/xApkInstaller/base.apk"
         * gives "base.apk"; a path without a separator is returned unchanged.
         */
        private static String getFileName(String path) {
            if (path == null) {
                path = "";
            } else {
                final int last = path.lastIndexOf(File.separator);
                if (last != -1) {
                    path = path.substring(last + 1);
                }
            }
            return path;
        }
    }

    /**
     * Receives install results: result 0 means success and -1 means failure. apkPath is set only
     * in the single-APK case, where nothing is installed here. message is readable text describing
     * the outcome.
     */
    public interface XApkInstallListener {
        void callback(int result, String apkPath, String message);
    }
}
