package com.android.emu.coreservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.system.StructStat;

import java.io.File;
import java.util.Collections;

import libcore.io.Libcore;

/**
 * Service that connects host requests, made through HostService, with Android events. Those events
 * arrive as "Cmd" codes sent by EmuBroadcastReceiver.
 */
public class CoreService extends Service {
    
    private Binder mBinder = new Binder() {
        
    };
    
    private String mClipText;
    private HostService host = new HostService(this);
    
    CoreServiceUI mCoreServiceUI = new CoreServiceUI(this, host) ;
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public void onCreate() {
        Logger.LogCat("CoreService create!");
        super.onCreate();
        host.init();
        
        final ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                try {
                    // getPrimaryClip or the item text may be null for non-text clips. Any such
                    // failure is caught and ignored.
                    String str = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    onClipboardText(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Override
    public void onDestroy() {
        Logger.LogCat("CoreService onDestroy!");
        super.onDestroy();
        host.uninit();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // init runs here on every start command as well as in onCreate.
        host.init();
        // A missing extra gives -1, and unknown codes match no case and do nothing.
        int cmd = intent.getIntExtra("Cmd", -1);
        switch (cmd) {
            // These codes must match the "Cmd" values set in EmuBroadcastReceiver.
            case 1: { // BOOT_COMPLETED
                Logger.LogCat("CoreService On Boot Complete !");
                break;
            }
            case 2: { // TOP_ACTIVITY_CHANGED
                host.onTopActivity(intent.getStringExtra("packageName"),
                                   intent.getStringExtra("componentName"),
                                   intent.getIntExtra("taskId", 0));
                break;
            }
            case 3: { // EMU_IME_NOTICE
                host.onImeNotice(intent);
                break;
            }
            case 4: { // PACKAGE_ADDED
                PackageManager pm = getApplicationContext().getPackageManager();
                String packageName = intent.getStringExtra("packageName");
                String appName = null;
                Bitmap bmp = null;
                boolean fromHost = false;
                // If the lookup fails, the host is still notified, with a null name and icon and
                // fromHost false.
                try {
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    final String dir = info.applicationInfo.sourceDir;
                    appName = (String) info.applicationInfo.loadLabel(pm);
                    Drawable icon = info.applicationInfo.loadIcon(pm);
                    bmp = ImageUtil.scale(icon, 64);
                    // An installed APK file with more than one hard link is reported as coming
                    // from the host.
                    fromHost = isHardLink(dir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                host.onPackageAdded(packageName, appName, bmp, fromHost);
                break;
            }
            case 5: { // PACKAGE_REMOVED
                host.onPackageRemoved(intent.getStringExtra("packageName"));
                break;
            }
            case 6: { // OPEN_HOST_URI
                host.onOpenUri(intent.getStringExtra("uri"));
                break;
            }
        }
        return START_STICKY_COMPATIBILITY;
    }
    
    /**
     * context is an id that is passed back unchanged in respondCode.
     */
    void installPackage(final int context, final String packageFile) {
        if (packageFile == null) {
            return;
        }
        // Takes the text after the last dot. Example: "a.b.xapk" gives "xapk". With no dot, the
        // whole name is used. The match is case-sensitive.
        String extension = packageFile.substring(packageFile.lastIndexOf(".") + 1);
        if ("xapk".equals(extension)) {
            XApkInstaller.installXApkAsync(this, packageFile, new XApkInstaller.XApkInstallListener() {
                @Override
                public void callback(int status, String unZipApkPath, String errorMsg) {
                    // On success with a path, one APK was extracted and is installed here, and the
                    // temp is deleted after the install reports. A null path means the installer
                    // finished everything itself.
                    if (status == 0) {
                        if (unZipApkPath != null) {
                            Logger.LogCat("installXApkAsync single success, unZipApkPath=" + unZipApkPath);
                            //包数量少，直接调用PMS安装
                            installPackageFile(context, unZipApkPath, true);
                        } else {
                            //删除temp
                            Logger.LogCat("installXApkAsync multi success, delete  temp");
                            XApkInstaller.deleteTemp();
                            host.respondCode(context, 0);
                        }
                    } else {
                        // Failure status codes are forwarded to the host unchanged.
                        XApkInstaller.deleteTemp();
                        host.respondCode(context, status);
                    }
                }
            });
        } else {
            installPackageFile(context, packageFile, false);
        }
    }
    
    void installPackageFile(final int context, final String packageFile, boolean isDeleteTemp) {
        Logger.LogCat("installPackage " + packageFile);
        PackageManager pm = getApplicationContext().getPackageManager();
        File file = new File(packageFile);
        // -3 means the file is missing, not a regular file or empty. -2 means it cannot be parsed
        // as a package.
        if (file == null || !file.exists() || !file.isFile() || file.length() <= 0) {
            host.respondCode(context, -3);
            return;
        }
        final PackageInfo pi = pm.getPackageArchiveInfo(packageFile, PackageManager.GET_UNINSTALLED_PACKAGES);
        if (pi == null) {
            host.respondCode(context, -2);
            return;
        }
        PackageInstallObserver observer = new PackageInstallObserver(context, pi.packageName, file.getName(), isDeleteTemp, packageFile);
        // A single APK also goes through the merge installer, as a one-element list. The observer
        // reports the result.
        new XApkInstaller.MergeMultiApk().doMergeAsync(this, Collections.singletonList(packageFile), pi.packageName, observer);
    }
    
    void uninstallPackage(final int context, String packageName) {
        PackageManager pm = getApplicationContext().getPackageManager();
        MyPackageDeleteObserver observer = new MyPackageDeleteObserver(context);
        // The result arrives asynchronously through the observer.
        pm.deletePackage(packageName , observer , 0);  
    }
    
    static long availableMemory() {
        File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Integer division truncates. Example: 51200 free blocks of 4096 bytes give 209715200
        // bytes, which is 200 MB.
        long availableMB = availableBlocks * blockSize / 1024/ 1024;
        return availableMB;
    }
    
    /**
     * Returns 0 started, 1 exception, 2 less than 200 MB free, 3 no launch intent.
     */
    int startApp(String packagename) {
        int code = 0;
        // Intent URIs are opened directly, and 0 is returned whatever openUri reports.
        if(packagename.startsWith("intent:#Intent;")) {
            openUri(packagename);
        } else {
            try {
                PackageManager packageManager = getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packagename);
                long availableMemory = availableMemory();
                if(availableMemory < 200) {
                    code = 2;
                } else {
                    if (intent == null) {
                        code = 3;
                    } else {
                        // NEW_TASK is required to start an activity from a service context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = 1;
            }
        }
        return code;
    }
    
    int stopApp(String packagename) {
        ActivityManager activityMgr= (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE );
        // For this package only, background processes are killed. All other packages are
        // force-stopped. Always returns 0.
        if(packagename.equals("com.android.vending")){
            activityMgr.killBackgroundProcesses(packagename);
        } else {
            activityMgr.forceStopPackage(packagename);
        }
        return 0;
    }
    
    int showTextToast(final int gravity,final int x,final int y,final String text, final int duration) {
        mCoreServiceUI.showTextToast(gravity, x, y, text, duration) ;
        return 0;
    }

    int showTextNotice(final String text,final long duration,final String hostUri, final String androidUri) {
        mCoreServiceUI.showTextNotice(text, duration, new Runnable() {
            @Override
            public void run() {
                // Runs when the notice text is clicked. Both URIs are opened when both are
                // non-empty.
                if (hostUri != null && hostUri.length() > 0) {
                    host.onOpenUri(hostUri);
                }
                if (androidUri != null && androidUri.length() > 0) {
                    openUri(androidUri);
                }
            }
        });
        return 0;
    }

    int sendImeAction(int actionId, String text) {
        Intent intent = new Intent("android.intent.action.EMU_IME_ACTION");
        intent.putExtra("actionId", actionId);
        intent.putExtra("text", text);
        // Limits the broadcast to the input service package.
        intent.setPackage("com.android.emu.inputservice");
        sendBroadcast(intent);
        return 0;
    }

    int setClipboardText(String text) {
        int code = 0;
        try {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            // Text is capped at 8000 chars. Null text throws inside the try and gives code 1.
            if(text.length()>8000) {
                text = text.substring(0, 8000);
            }
            // Recorded before setting the clip, so the clip-change callback sees equal text and
            // does not send it back to the host.
            mClipText = text;
            clipboard.setPrimaryClip(ClipData.newPlainText(null,text));
        } catch (Exception e) {
            e.printStackTrace();
            code = 1;
        }
        return code;
    }
    
    int openUri(String uri) {
        // Stays 1 if parsing or starting the activity fails.
        int code = 1;
        try {
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            code = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }
    
    int openGoogleUri(final String uri, final boolean browser, final String directLink, final String packageName) {
        AdvertisingIdClient.openUri(this, uri, browser, directLink, packageName);
        return 0;
    }

    private void onClipboardText(String text) {
        // Ignores null text and text equal to the last value, which suppresses echoes of
        // setClipboardText.
        if (text != null && !text.equals(mClipText)) {
            mClipText = text;
            host.onClipboardText(mClipText);
        }
    }
    
    private boolean isHardLink(final String fileDir) {
        boolean result = false;
        try {
            // Any stat failure yields false.
            StructStat st = Libcore.os.stat(fileDir);
            if (st.st_nlink > 1) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    class PackageInstallObserver implements XApkInstaller.XApkInstallListener {
        int mHostContext;
        String mPackageName;
        String mFileName;
        boolean isDeleteTemp;
        String packageFile;
        
        PackageInstallObserver(int hostContext,String packageName, String fileName,
                               boolean isDeleteTemp, String apkPath) {
            this.mHostContext = hostContext;
            this.mPackageName = packageName;
            this.mFileName = fileName;
            this.isDeleteTemp = isDeleteTemp;
            this.packageFile = apkPath;
        }
        
        @Override
        public void callback(int status, String apkPath, String message) {
            // Status 0 is mapped to INSTALL_SUCCEEDED. Other statuses pass through unchanged.
            packageInstalled(mPackageName, status == 0 ? PackageManager.INSTALL_SUCCEEDED : status);
        }

        public void packageInstalled(String packageName, int returnCode) {
            if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
                host.respondCode(mHostContext, 0);
            } else {
                host.respondCode(mHostContext, returnCode);
            }

            // Temp deletion happens whether or not the install succeeded, after the host has been
            // answered.
            if (isDeleteTemp) {
                Logger.LogCat("installXApkAsync single success, delete  temp");
                //包数量少，直接调用PMS安装的，手动删除临时目录
                XApkInstaller.deleteTemp();
            }
        }
    }
    
    class MyPackageDeleteObserver extends IPackageDeleteObserver.Stub {
        
        int mHostContext ;
        
        MyPackageDeleteObserver(int hostContext) {
            mHostContext = hostContext;
        }
        
        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            if (returnCode == PackageManager.DELETE_SUCCEEDED) {
                Logger.LogCat("uninstall success");
                host.respondCode(mHostContext, 0);
            } else {
                Logger.LogCat("uninstall failed");
                // Every non-success code is reported to the host as 1.
                host.respondCode(mHostContext, 1);
            }
        }
        
    }
}
