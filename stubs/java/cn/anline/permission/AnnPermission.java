package cn.anline.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the permission-dialog library's builder (no registry serves that library). It
 * keeps the builder calls the app makes and checks each listed permission for real: all granted
 * gives onFinish; otherwise onDeny for each missing one, then onClose. It shows no prompt of its
 * own, so title, message, colour and styles are taken and not used.
 */
public class AnnPermission {
    private final Context context;
    private List<PermissionItem> items = new ArrayList<>();

    private AnnPermission(Context context) {
        this.context = context;
    }

    public static AnnPermission create(Context context) {
        return new AnnPermission(context);
    }

    public AnnPermission title(String title) {
        return this;
    }

    public AnnPermission permissions(List<PermissionItem> items) {
        this.items = items;
        return this;
    }

    public AnnPermission filterColor(int color) {
        return this;
    }

    public AnnPermission msg(String msg) {
        return this;
    }

    public AnnPermission animStyle(int animStyle) {
        return this;
    }

    public AnnPermission style(int style) {
        return this;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        boolean allGranted = true;
        for (int i = 0; i < items.size(); i++) {
            String permission = items.get(i).Permission;
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                callback.onDeny(permission, i);
            }
        }
        if (allGranted) {
            callback.onFinish();
        } else {
            callback.onClose();
        }
    }
}
