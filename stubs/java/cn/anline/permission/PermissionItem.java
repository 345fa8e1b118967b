package cn.anline.permission;

/**
 * Stand-in for the permission-dialog library's PermissionItem (no registry serves that library):
 * one permission the app asks for, with the name and icon its prompt would show.
 */
public class PermissionItem {
    public String Permission;
    public String PermissionName;
    public int PermissionIconRes;

    public PermissionItem(String permission, String name, int icon) {
        Permission = permission;
        PermissionName = name;
        PermissionIconRes = icon;
    }
}
