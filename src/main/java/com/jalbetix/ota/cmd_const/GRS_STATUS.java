package com.jalbetix.ota.cmd_const;

/**
 * Side of an earbud; Unknow when it gave no answer or one not understood.
 */
public enum GRS_STATUS {
    /**
     * The side byte 0, 1, 2 maps to Stereo, GRS_L, GRS_R through a table, not through ordinal().
     */
    Unknow,
    Stereo,
    GRS_L,
    GRS_R
}
