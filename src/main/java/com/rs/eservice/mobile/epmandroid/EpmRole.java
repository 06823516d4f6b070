package com.rs.eservice.mobile.epmandroid;

/**
 * This enum is used to track user's EPM role in an appraisal: the appraisee, the first appraiser
 * or the second appraiser.
 */
enum EpmRole {
    appraisee,
    appraiser_first,
    appraiser_second;
}
