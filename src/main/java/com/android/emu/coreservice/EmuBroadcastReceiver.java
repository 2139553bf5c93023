package com.android.emu.coreservice;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.LdUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns system and emulator broadcasts into CoreService start commands, using the "Cmd" codes
 * handled in onStartCommand.
 */
public class EmuBroadcastReceiver extends BroadcastReceiver {
    private Context mContext;

    /**
     * One shared intent is reused for every notification, and its extras are overwritten on each
     * call.
     */
    private final Intent mNewTaskIntent = new Intent("android.intent.action.NEW_TASK");
    /**
     * Loaded once per process, with one package name per line. If the file cannot be read, the
     * list stays empty and no notification is sent.
     */
    static final List<String> sGoogleInstallList = new ArrayList<String>();

    static {
        String strTmp;
        String strConfigPath = LdUtils.get_valid_config_path("googleinstall");
        try {    
            FileInputStream fin = new FileInputStream(strConfigPath);
            InputStreamReader reader = new InputStreamReader(fin);
            BufferedReader buffReader = new BufferedReader(reader);
            while((strTmp = buffReader.readLine())!= null) {
                sGoogleInstallList.add(strTmp);
            }
            buffReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyGoogleInstall(Context ctx, final String pkg) {
        if (!sGoogleInstallList.contains(pkg)) {
            return;
        }
        mNewTaskIntent.setPackage("com.android.launcher3");
        mNewTaskIntent.putExtra("packageName", pkg);
        // Delivered only to the launcher package, and only to receivers holding this permission.
        ctx.sendBroadcast(mNewTaskIntent, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
    }

    @Override
    public void onReceive(Context context, Intent intent) { 
        // Stored for the toast runnable posted below.
        this.mContext = context;
        // Exceptions from a null action, missing data or a null component name are caught and
        // dropped here.
        try {
            if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Intent core = new Intent(context, CoreService.class);
                core.putExtra("Cmd", 1);
                context.startService(core);
            }
            
            if(intent.getAction().equals("android.intent.action.TOP_ACTIVITY_CHANGED")) {
                String componentName = intent.getStringExtra("componentName");
                int taskId = intent.getIntExtra("taskId", 0);
                // Example: "pkg/.Main" gives the package "pkg". A name without "/" is not
                // forwarded.
                String[] parts = componentName.split("/");
                if (parts.length >= 2) {
                    String packageName = parts[0];
                    Intent core = new Intent(context, CoreService.class);
                    core.putExtra("Cmd", 2);
                    core.putExtra("packageName", packageName);
                    core.putExtra("componentName", componentName);
                    core.putExtra("taskId", taskId);
                    context.startService(core);
                    notifyGoogleInstall(context, packageName);
                }
            }
            
            if(intent.getAction().equals("android.intent.action.EMU_IME_NOTICE")) {
                Intent core = new Intent(context, CoreService.class);
                core.putExtra("Cmd", 3);
                // Copies every extra of the incoming broadcast into the command.
                core.putExtras(intent);
                context.startService(core);
            }
            
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // Package broadcasts carry "package:<name>", and the scheme-specific part is the
                // name.
                String packageName = intent.getData().getSchemeSpecificPart();
                Intent core = new Intent(context, CoreService.class);
                core.putExtra("Cmd", 4);
                core.putExtra("packageName", packageName);
                context.startService(core);
            }
            
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                Intent core = new Intent(context, CoreService.class);
                core.putExtra("Cmd", 5);
                core.putExtra("packageName", packageName);
                context.startService(core);
            }
            
            if(intent.getAction().equals("android.intent.action.OPEN_HOST_URI")) {
                String uri = intent.getStringExtra("uri");
                Intent core = new Intent(context, CoreService.class);
                core.putExtra("Cmd", 6);
                core.putExtra("uri", uri);
                context.startService(core);
            }
            if(intent.getAction().equals("android.intent.action.LD_GET_MM_PKG_INFO_EVENT")) {
                // The toast is shown from the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String strText = mContext.getResources().getString(R.string.pkg_no_install_mm_tips);
                        Toast toast = Toast.makeText(mContext, strText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    
                });
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
