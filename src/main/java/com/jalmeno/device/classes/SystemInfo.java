/*
 * Holds hardware version, current app byte and serial number, which defaults to eight zeros.
 */
package com.jalmeno.device.classes;

import com.jalmeno.classes.Ver;

public class SystemInfo {
    public boolean update;

    public Ver hw_ver;
    public byte current_app;
    public String sn = "00000000";
}
