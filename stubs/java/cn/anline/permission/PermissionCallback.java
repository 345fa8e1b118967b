package cn.anline.permission;

/**
 * Stand-in for the permission-dialog library's callback (no registry serves that library), with
 * the four calls the app implements.
 */
public interface PermissionCallback {
    void onClose();

    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}
