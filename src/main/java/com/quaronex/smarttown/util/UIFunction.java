package com.quaronex.smarttown.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.quaronex.smarttown.R;

import java.util.Locale;
import java.util.Random;

/**
 * Static helpers for tracker screens: marker bitmaps, LoRa signal and battery icons, dummy
 * avatars and the g-sensor sensitivity value.
 */
public class UIFunction {

    private static final Random RANDOM = new Random();

    /** Full scale of the tracker's raw battery level (BATL): 64 is 25%. */
    private static final int BATTERY_FULL_SCALE = 255;

    private UIFunction() {
    }

    /**
     * LoRa signal level of a tracker, as the drawable that shows it.
     */
    public static class LoRaData {
        private final int resIdDrawable;

        LoRaData(int resIdDrawable) {
            this.resIdDrawable = resIdDrawable;
        }

        public int getResIdDrawable() {
            return resIdDrawable;
        }
    }

    /**
     * Maps an RSSI in dBm to one of five bars: below -130 (or 0, no reading) one bar, -130 to
     * -126 two, -125 to -116 three, -115 to -101 four, -100 and above five. -135 is the
     * "no data" default used by the callers.
     */
    public static LoRaData getLoRaData(int rssi) {
        int resId;
        if (rssi == 0 || rssi < -130) {
            resId = R.drawable.ico_lora_signal_1;
        } else if (rssi < -125) {
            resId = R.drawable.ico_lora_signal_2;
        } else if (rssi < -115) {
            resId = R.drawable.ico_lora_signal_3;
        } else if (rssi < -100) {
            resId = R.drawable.ico_lora_signal_4;
        } else {
            resId = R.drawable.ico_lora_signal_5;
        }
        return new LoRaData(resId);
    }

    /**
     * Battery percentage (0-100) of a raw tracker battery level, e.g. 64 gives 25.
     */
    public static int getBatteryPercent(int batteryPower) {
        int percent = batteryPower * 100 / BATTERY_FULL_SCALE;
        return Math.max(0, Math.min(100, percent));
    }

    /**
     * Shows the battery icon for a raw battery level in the activity's R.id.ivBattery image, if
     * the current layout has one.
     */
    public static void setBatteryImg(Activity activity, int batteryPower) {
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(R.id.ivBattery);
        if (!(view instanceof ImageView)) {
            return;
        }
        int percent = getBatteryPercent(batteryPower);
        int resId;
        if (percent >= 100) {
            resId = R.drawable.ico_battery_full;
        } else if (percent >= 75) {
            resId = R.drawable.ico_battery_75;
        } else if (percent >= 50) {
            resId = R.drawable.ico_battery_50;
        } else if (percent >= 25) {
            resId = R.drawable.ico_battery_25;
        } else {
            resId = R.drawable.ico_battery_bg;
        }
        ((ImageView) view).setImageResource(resId);
    }

    /**
     * Shows the placeholder avatar of a profile mode (1 intensive, 2 green, 3 door sensor,
     * 255 developer; anything else gets the intensive icon, the default mode).
     */
    public static void setDummyAvatarImg(ImageView imageView, int profileMode) {
        if (imageView == null) {
            return;
        }
        int resId;
        switch (profileMode) {
            case 2:
                resId = R.drawable.ico_profile_green_tracker;
                break;
            case 3:
                resId = R.drawable.ico_profile_door_sensor;
                break;
            case 255:
                resId = R.drawable.ico_profile_developer_tracker;
                break;
            default:
                resId = R.drawable.ico_profile_intensive_tracking;
                break;
        }
        imageView.setImageResource(resId);
    }

    /**
     * Inflates a layout and renders it at its wrap-content size, e.g. for a map marker icon.
     */
    public static Bitmap getBitmapFromView(Context context, int layoutResId) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        return renderView(view);
    }

    /**
     * Same as getBitmapFromView(Context, int), with the profile mode's dummy avatar put into the
     * layout's R.id.img_avatar_photo image first.
     */
    public static Bitmap getBitmapFromView(Context context, int layoutResId, int profileMode) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        View avatar = view.findViewById(R.id.img_avatar_photo);
        if (avatar instanceof ImageView) {
            setDummyAvatarImg((ImageView) avatar, profileMode);
        }
        return renderView(view);
    }

    private static Bitmap renderView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        // A bitmap needs at least one pixel, even for a layout that measures empty.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static int getPixelsByDimen(Context context, int dimenResId) {
        return context.getResources().getDimensionPixelSize(dimenResId);
    }

    /**
     * Converts the 1-based slider percent to the tracker's "g_sens" value. This is the inverse of
     * the conversion in SensitivitySettingActivity: 1 gives 1.0, 50 gives 0.71875 and 100 gives
     * 0.0625, with the slope changing at 50.
     */
    public static String getSensitivityValue(int percent) {
        double gSens;
        if (percent < 50) {
            gSens = 1.0 - (percent - 1) * 0.005625;
        } else {
            gSens = 0.71875 - (percent - 50) * 0.013125;
        }
        return String.format(Locale.US, "%.6f", gSens);
    }

    /** An opaque random colour. */
    public static int createRandomColor() {
        return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }
}
