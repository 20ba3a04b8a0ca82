/*
 * Defines camera enum types for zoom, pan direction, LED mode, zoom and move speed, picture
 * quality, power-line frequency and video resolution. Each enum is paired with its AppProtocol
 * counterpart through a static EnumMapping built in its own initializer. In each builder, buildNew
 * names the protocol and local enum classes, setDefaults gives one default pair, and each
 * addMapping links a protocol constant to the local constant of the same name. Every local
 * constant appears in exactly one addMapping call.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol;

/**
 * Only a container for the nested enums; it has no fields or methods of its own, so an instance
 * adds nothing.
 */
public class CameraControlAndSettings {

    public enum CamZoom {
        ZOOM_IN,
        ZOOM_OUT;

        /**
         * The default pair ZOOM_IN/ZOOM_IN is also listed by the first addMapping call, so the
         * default matches an ordinary mapping.
         */
        public static final EnumMapping<AppProtocol.PbZoom, CamZoom> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbZoom.class, CamZoom.class)
                    .setDefaults(AppProtocol.PbZoom.ZOOM_IN, CamZoom.ZOOM_IN)
                    .addMapping(AppProtocol.PbZoom.ZOOM_IN, CamZoom.ZOOM_IN)
                    .addMapping(AppProtocol.PbZoom.ZOOM_OUT, CamZoom.ZOOM_OUT)
                    .build();
    }
    public enum CamMoveDirection {
        MOVE_TOP,
        MOVE_TOP_RIGHT,
        MOVE_RIGHT,
        MOVE_BOTTOM_RIGHT,
        MOVE_BOTTOM,
        MOVE_BOTTOM_LEFT,
        MOVE_LEFT,
        MOVE_TOP_LEFT,
        /**
         * MOVE_DEFAULT is an ordinary constant as well as the default pair, and it is also mapped
         * explicitly, so it exists on both sides like the eight compass directions.
         */
        MOVE_DEFAULT;

        /**
         * There are nine addMapping calls, one per constant; adding a direction to either enum
         * needs a matching line here.
         */
        public static final EnumMapping<AppProtocol.PbMoveDirection, CamMoveDirection> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbMoveDirection.class, CamMoveDirection.class)
                    .setDefaults(AppProtocol.PbMoveDirection.MOVE_DEFAULT, CamMoveDirection.MOVE_DEFAULT)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_TOP,         CamMoveDirection.MOVE_TOP)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_TOP_RIGHT,   CamMoveDirection.MOVE_TOP_RIGHT)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_RIGHT,       CamMoveDirection.MOVE_RIGHT)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_BOTTOM_RIGHT,CamMoveDirection.MOVE_BOTTOM_RIGHT)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_BOTTOM,      CamMoveDirection.MOVE_BOTTOM)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_BOTTOM_LEFT, CamMoveDirection.MOVE_BOTTOM_LEFT)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_LEFT,        CamMoveDirection.MOVE_LEFT)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_TOP_LEFT,    CamMoveDirection.MOVE_TOP_LEFT)
                    .addMapping(AppProtocol.PbMoveDirection.MOVE_DEFAULT,     CamMoveDirection.MOVE_DEFAULT)
                    .build();
    }
    public enum CamLedMode {
        LED_MODE_AUTO,
        LED_MODE_MANUAL_ON,
        LED_MODE_MANUAL_OFF;

        /**
         * The default is LED_MODE_AUTO, the first declared constant, whereas the speed, quality
         * and resolution enums below default to a middle value.
         */
        public static final EnumMapping<AppProtocol.PbCameraSettings.PbLedMode, CamLedMode> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbCameraSettings.PbLedMode.class, CamLedMode.class)
                    .setDefaults(AppProtocol.PbCameraSettings.PbLedMode.LED_MODE_AUTO, CamLedMode.LED_MODE_AUTO)
                    .addMapping(AppProtocol.PbCameraSettings.PbLedMode.LED_MODE_AUTO,       CamLedMode.LED_MODE_AUTO)
                    .addMapping(AppProtocol.PbCameraSettings.PbLedMode.LED_MODE_MANUAL_ON,  CamLedMode.LED_MODE_MANUAL_ON)
                    .addMapping(AppProtocol.PbCameraSettings.PbLedMode.LED_MODE_MANUAL_OFF, CamLedMode.LED_MODE_MANUAL_OFF)
                    .build();
    }
    public enum CamZoomSpeed {
        ZOOM_SPEED_SLOW,
        ZOOM_SPEED_NORMAL,
        ZOOM_SPEED_FAST;

        /**
         * The default is ZOOM_SPEED_NORMAL, the middle of three; declaration order runs from slow
         * to fast, so ordinal 0 is the slowest.
         */
        public static final EnumMapping<AppProtocol.PbCameraSettings.PbZoomSpeed, CamZoomSpeed> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbCameraSettings.PbZoomSpeed.class, CamZoomSpeed.class)
                    .setDefaults(AppProtocol.PbCameraSettings.PbZoomSpeed.ZOOM_SPEED_NORMAL, CamZoomSpeed.ZOOM_SPEED_NORMAL)
                    .addMapping(AppProtocol.PbCameraSettings.PbZoomSpeed.ZOOM_SPEED_SLOW,   CamZoomSpeed.ZOOM_SPEED_SLOW)
                    .addMapping(AppProtocol.PbCameraSettings.PbZoomSpeed.ZOOM_SPEED_NORMAL, CamZoomSpeed.ZOOM_SPEED_NORMAL)
                    .addMapping(AppProtocol.PbCameraSettings.PbZoomSpeed.ZOOM_SPEED_FAST,   CamZoomSpeed.ZOOM_SPEED_FAST)
                    .build();
    }
    public enum CamMoveSpeed {
        MOVE_SPEED_VERY_SLOW,
        MOVE_SPEED_SLOW,
        MOVE_SPEED_NORMAL,
        MOVE_SPEED_FAST,
        MOVE_SPEED_VERY_FAST;

        /**
         * Five speeds, with MOVE_SPEED_NORMAL (ordinal 2) as the default; each protocol speed maps
         * to the local constant of the same name.
         */
        public static final EnumMapping<AppProtocol.PbCameraSettings.PbMoveSpeed, CamMoveSpeed> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbCameraSettings.PbMoveSpeed.class, CamMoveSpeed.class)
                    .setDefaults(AppProtocol.PbCameraSettings.PbMoveSpeed.MOVE_SPEED_NORMAL, CamMoveSpeed.MOVE_SPEED_NORMAL)
                    .addMapping(AppProtocol.PbCameraSettings.PbMoveSpeed.MOVE_SPEED_VERY_SLOW, CamMoveSpeed.MOVE_SPEED_VERY_SLOW)
                    .addMapping(AppProtocol.PbCameraSettings.PbMoveSpeed.MOVE_SPEED_SLOW,      CamMoveSpeed.MOVE_SPEED_SLOW)
                    .addMapping(AppProtocol.PbCameraSettings.PbMoveSpeed.MOVE_SPEED_NORMAL,    CamMoveSpeed.MOVE_SPEED_NORMAL)
                    .addMapping(AppProtocol.PbCameraSettings.PbMoveSpeed.MOVE_SPEED_FAST,      CamMoveSpeed.MOVE_SPEED_FAST)
                    .addMapping(AppProtocol.PbCameraSettings.PbMoveSpeed.MOVE_SPEED_VERY_FAST, CamMoveSpeed.MOVE_SPEED_VERY_FAST)
                    .build();
    }
    public enum CamPictureQuality {
        PICTURE_QUALITY_LOW,
        PICTURE_QUALITY_NORMAL,
        PICTURE_QUALITY_HIGH;

        /**
         * PICTURE_QUALITY_NORMAL is the default pair; low, normal and high each have exactly one
         * mapping.
         */
        public static final EnumMapping<AppProtocol.PbCameraSettings.PbPictureQuality, CamPictureQuality> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbCameraSettings.PbPictureQuality.class, CamPictureQuality.class)
                    .setDefaults(AppProtocol.PbCameraSettings.PbPictureQuality.PICTURE_QUALITY_NORMAL, CamPictureQuality.PICTURE_QUALITY_NORMAL)
                    .addMapping(AppProtocol.PbCameraSettings.PbPictureQuality.PICTURE_QUALITY_LOW,    CamPictureQuality.PICTURE_QUALITY_LOW)
                    .addMapping(AppProtocol.PbCameraSettings.PbPictureQuality.PICTURE_QUALITY_NORMAL, CamPictureQuality.PICTURE_QUALITY_NORMAL)
                    .addMapping(AppProtocol.PbCameraSettings.PbPictureQuality.PICTURE_QUALITY_HIGH,   CamPictureQuality.PICTURE_QUALITY_HIGH)
                    .build();
    }
    /**
     * 60 Hz is declared first, so POWER_FREQ_60_HZ has ordinal 0 while the default pair is
     * POWER_FREQ_50_HZ; ordinal and default are unrelated.
     */
    public enum CamPowerFreq {
        POWER_FREQ_60_HZ,
        POWER_FREQ_50_HZ;

        public static final EnumMapping<AppProtocol.PbCameraSettings.PbPowerFreq, CamPowerFreq> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbCameraSettings.PbPowerFreq.class, CamPowerFreq.class)
                    .setDefaults(AppProtocol.PbCameraSettings.PbPowerFreq.POWER_FREQ_50_HZ, CamPowerFreq.POWER_FREQ_50_HZ)
                    .addMapping(AppProtocol.PbCameraSettings.PbPowerFreq.POWER_FREQ_60_HZ, CamPowerFreq.POWER_FREQ_60_HZ)
                    .addMapping(AppProtocol.PbCameraSettings.PbPowerFreq.POWER_FREQ_50_HZ, CamPowerFreq.POWER_FREQ_50_HZ)
                    .build();
    }
    /**
     * Declaration order is 720P, VGA, QVGA, 960P, which is not sorted by pixel count, so ordinal()
     * does not rank resolutions; each constant also carries a short display label.
     */
    public enum CamVideoResolution {
        VIDEO_MODE_HD_720("720P"),
        VIDEO_MODE_VGA("VGA"),
        VIDEO_MODE_QVGA("QVGA"),
        VIDEO_MODE_HD_960("960P");

        /**
         * VGA is the default pair; all four resolutions are mapped by name.
         */
        public static final EnumMapping<AppProtocol.PbVideoStreamParam.PbVideoResolution, CamVideoResolution> MAPPING
            = EnumMapping.buildNew(AppProtocol.PbVideoStreamParam.PbVideoResolution.class, CamVideoResolution.class)
                    .setDefaults(AppProtocol.PbVideoStreamParam.PbVideoResolution.VIDEO_MODE_VGA, CamVideoResolution.VIDEO_MODE_VGA)
                    .addMapping(AppProtocol.PbVideoStreamParam.PbVideoResolution.VIDEO_MODE_HD_720, CamVideoResolution.VIDEO_MODE_HD_720)
                    .addMapping(AppProtocol.PbVideoStreamParam.PbVideoResolution.VIDEO_MODE_VGA,    CamVideoResolution.VIDEO_MODE_VGA)
                    .addMapping(AppProtocol.PbVideoStreamParam.PbVideoResolution.VIDEO_MODE_QVGA,   CamVideoResolution.VIDEO_MODE_QVGA)
                    .addMapping(AppProtocol.PbVideoStreamParam.PbVideoResolution.VIDEO_MODE_HD_960, CamVideoResolution.VIDEO_MODE_HD_960)
                    .build();

        /**
         * Label passed in by each constant; for example, VIDEO_MODE_HD_960 holds "960P" and
         * VIDEO_MODE_QVGA holds "QVGA". It is final, so it stays fixed per constant.
         */
        private final String mDisplay;

        private CamVideoResolution(String display) {
            mDisplay = display;
        }

        /**
         * Returns the label stored at construction, such as "720P" for VIDEO_MODE_HD_720.
         */
        public String getDisplay() {
            return mDisplay;
        }
    }
}
