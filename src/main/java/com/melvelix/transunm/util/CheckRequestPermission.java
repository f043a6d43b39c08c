/*
 * Runtime permission helper bound to one Context. It defines permission groups: storage for
 * installing updates, and storage plus phone state for general use. The check methods return true
 * only when every permission in a group is granted. The request methods ask only for the missing
 * ones, tagged with the group's request code. The system then reports the user's choice through
 * the activity's onRequestPermissionsResult, where the request code identifies the group.
 */
package com.melvelix.transunm.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

//6.0以上动态授权
//本类包含了两个主要的权限检查和请求，一个是在应用使用前需要的权限，另一个是应用升级时需要的安装权限
public class CheckRequestPermission {

    //应用一般情况下需要的权限，之后可以在此添加
    public static final int REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION = 101;
    /**
     * The request codes let onRequestPermissionsResult tell which group a result belongs to.
     */
    public static final int REQUEST_CODE_REQUEST_ALL_PERMISSION = 102;

    public static String[] INSTALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] ALL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    public static String[] WRITE_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String[] READ_PHONE_STATE = {
            Manifest.permission.READ_PHONE_STATE
    };

    public static String[] READ_EXTERNAL_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static String[] REQUEST_INSTALL_PACKAGES = {
            Manifest.permission.REQUEST_INSTALL_PACKAGES
    };

    /**
     * requestAllPermission casts this context to Activity, so requests need an Activity context;
     * checks work with any Context.
     */
    private Context mContext;
    public CheckRequestPermission(Context context){
        mContext = context;
    }

    public boolean checkInstallPermission() {
        return checkPermission(INSTALL_PERMISSIONS);
    }

    public void requestAllInstallPermission() {
        requestAllPermission(INSTALL_PERMISSIONS,REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION);
    }

    public boolean checkAllPermission() {
        return checkPermission(ALL_PERMISSIONS);
    }

    public void requestAllPermission() {
        requestAllPermission(ALL_PERMISSIONS,REQUEST_CODE_REQUEST_ALL_PERMISSION);
    }

    /**
     * Counts the granted entries and compares the count with the array length; an empty array
     * returns true.
     */
    public boolean checkPermission(String[] permissions) {
        int granted = 0;
        for(int i=0;i<permissions.length;i++){
            int hasPermission = ContextCompat.checkSelfPermission(mContext,
                    permissions[i]);
            if(hasPermission== PackageManager.PERMISSION_GRANTED)
                granted++;
        }
        if(granted!=permissions.length)
            return false;
        else
            return true;
    }


    /**
     * Builds a list of only the permissions not yet granted. When all are already granted, nothing
     * is requested and no result callback comes.
     */
    public void requestAllPermission(String[] permissions, int permissionsID){
        List<String> mPermissionList = new ArrayList<>();
        for(int j = 0; j < permissions.length; j++){
            int hasPermission = ContextCompat.checkSelfPermission(mContext,
                    permissions[j]);
            if(hasPermission == PackageManager.PERMISSION_GRANTED)
                continue;
            else
                mPermissionList.add(permissions[j]);
        }
        if(!mPermissionList.isEmpty()){
            String [] requestPermissionName = mPermissionList.toArray(new String[mPermissionList.size()]);
            // If the context is not an Activity, this cast throws ClassCastException.
            ActivityCompat.requestPermissions((Activity)mContext,
                    requestPermissionName, permissionsID);
        }
    }
    /**
     * 检查权限
      * @param permissions
     * @return true-拒绝了某些权限
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first missing permission. Note the inverted sense: true means a permission
        // is lacking, and an empty argument list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否缺少权限
     */
    private boolean lacksPermission(String permission) {
        // A permission counts as lacking only when the check reports PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(mContext, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

}
