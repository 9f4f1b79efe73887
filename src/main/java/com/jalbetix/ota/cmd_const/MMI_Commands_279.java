/*
 * Byte command codes for user and media actions on the device, grouped by range: power and
 * pairing, playback, noise reduction, ANC, hear-through and EQ.
 */
package com.jalbetix.ota.cmd_const;

public class MMI_Commands_279 {

    public static final byte USR_USER_POWER_ON = 1;

    public static final byte USR_USER_POWER_OFF =2;

    public static final byte USR_ENT_PAIRING = 3;

    /**
     * Java bytes are signed, so any code above 127 has to be written as a negative value.
     */
    public static final byte USR_DEL_PAIRED_INFO = -29;//0xE3

    public static final byte USR_LINK_BACK = 7;

    public static final byte USR_VOICE_CMD = 16;

    public static final byte APP_MMI_PLAY = 48;

    public static final byte APP_MMI_PAUSE = 49;

    public static final byte APP_MMI_PLAY_PAUSE_TOGGLE = 50;

    public static final byte APP_MMI_STOP = 51;

    public static final byte APP_MMI_FORWARD = 52;

    public static final byte APP_MMI_BACKWARD = 53;

    public static final byte APP_MMI_DSP_SPK_NR_ON = 80;

    public static final byte APP_MMI_DSP_SPK_NR_OFF = 81;

    public static final byte APP_MMI_DSP_SPK_NR_TOGGLE = 82;

    public static final byte APP_MMI_DSP_MIC_NR_ON = 83;

    public static final byte APP_MMI_DSP_MIC_NR_OFF = 84;

    public static final byte APP_MMI_DSP_MIC_NR_TOGGLE = 85;

    public static final byte APP_MMI_DSP_ANC_ON = 86;

    public static final byte APP_MMI_DSP_ANC_OFF = 87;

    public static final byte APP_MMI_DSP_ANC_TOGGLE = 88;

    public static final byte APP_MMI_DSP_ANC_NEXT = 89;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON = 94;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_OFF = 95;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_TOGGLE = 96;

    public static final byte APP_MMI_DSP_ANC_LAST = 96;

    public static final byte APP_MMI_DSP_EQ_ON = 97;

    public static final byte APP_MMI_DSP_EQ_OFF = 98;

    public static final byte APP_MMI_DSP_EQ_TOGGLE = 99;

    public static final byte APP_MMI_DSP_EQ_NEXT = 100;

    public static final byte APP_MMI_DSP_EQ_LAST = 101;

    /**
     * ANC profile codes run 112 to 119, so profile n is 112 + n; for example, profile 3 is 115.
     */
    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_0 = 112;

    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_1 = 113;

    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_2 = 114;

    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_3 = 115;

    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_4 = 116;

    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_5 = 117;

    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_6 = 118;

    public static final byte APP_MMI_DSP_ANC_ON_PROFILE_7 = 119;

    /**
     * Hear-through profiles follow at 120 + n, and profile 7 ends at 127, the largest value a byte
     * can hold.
     */
    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_0 = 120;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_1 = 121;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_2 = 122;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_3 = 123;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_4 = 124;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_5 = 125;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_6 = 126;

    public static final byte APP_MMI_DSP_HEAR_THROUGH_ON_PROFILE_7 = 127;

}
