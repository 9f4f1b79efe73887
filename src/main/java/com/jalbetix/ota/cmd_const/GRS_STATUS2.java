package com.jalbetix.ota.cmd_const;

/**
 * Side and role of an earbud; Unknow when it gave no answer or one not understood.
 */
public enum GRS_STATUS2 {
    /**
     * The side and role bytes map to these values through a table, not through ordinal().
     */
    Unknow,
    Stereo,
    GRS_L_Primary,
    GRS_L_Secondary,
    GRS_R_Primary,
    GRS_R_Secondary
}
