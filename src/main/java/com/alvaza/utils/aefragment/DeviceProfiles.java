/*
 * Picks the encoder profile and level for the device the code runs on. apply first resets the
 * config to 0, 0, then walks the static table. For each entry whose SDK level, manufacturer, model
 * and product all match the current build, it writes that entry's values, so the last match wins.
 * The static block fills the table with one entry.
 */
package com.alvaza.utils.aefragment;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;

//编码配置
public class DeviceProfiles {
    /**
     * One table row: the four match keys that identify a device, plus the profile and level to use
     * on it.
     */
    private static class DeviceProfile {
        public final int profile;
        public final int level;
        public final String manufacturer;
        public final String model;
        public final String product;
        public final int sdkInt;

        public DeviceProfile(int profile, int level,
                             String manufacturer, String model, String product, int sdkInt) {
            this.profile = profile;
            this.level = level;
            this.model = model;
            this.manufacturer = manufacturer;
            this.product = product;
            this.sdkInt = sdkInt;
        }
    }

    public static void apply(com.alvaza.internal.editor.modal.VideoConfig2 config) {
        // Resetting first means a device with no matching row ends at 0, 0 rather than keeping an
        // earlier setting.
        config.setEncoderProfileLevel(0, 0);
        for (DeviceProfile it : profiles) {
            // The SDK level must be exactly equal. The three strings are lowercased on both sides,
            // so the match ignores case.
            if (Build.VERSION.SDK_INT == it.sdkInt
                    && TextUtils.equals(it.manufacturer.toLowerCase(),
                    Build.MANUFACTURER.toLowerCase())
                    && TextUtils.equals(it.model.toLowerCase(),
                    Build.MODEL.toLowerCase())
                    && TextUtils.equals(it.product.toLowerCase(),
                    Build.PRODUCT.toLowerCase())) {
                config.setEncoderProfileLevel(it.profile, it.level);
            }
        }
    }

    private static ArrayList<DeviceProfile> profiles = new ArrayList<DeviceProfile>();

    static {
        profiles.add(new DeviceProfile(1,
                512, "Xiaomi"
                , "MI 9"
                , "cepheus", 28));
    }
}
