package com.rs.eservice.mobile.epmandroid;

/**
 * This enum is used to track user's EPM role
 */
enum EpmRole {
    /**
     * The user's role in an appraisal: the appraisee, the first appraiser or the second appraiser.
     */
    appraisee,
    appraiser_first,
    appraiser_second;
}
