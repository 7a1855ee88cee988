package com.caldanor.core.permission;

import java.util.List;

/**
 * The callback types of permission requests.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> permissions);

        void onPermissionsDenied(int requestCode, List<String> permissions);
    }

    /**
     * Lets a rationale shown to the user go on to the request.
     */
    public interface RationaleCallback {
        void proceed();
    }
}
