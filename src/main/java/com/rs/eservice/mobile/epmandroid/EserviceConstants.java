/*
 * Holds shared string keys as constants on an interface, so every class that uses them works with
 * the same values. The keys cover list names, action verbs, data path names, object classes,
 * broadcast intent actions, Bundle argument keys, comment types and EPM types. Interface fields
 * are implicitly public static final, and these are String literals, so the compiler copies their
 * values into each class that uses them. Changing a value therefore needs those classes rebuilt as
 * well.
 */
package com.rs.eservice.mobile.epmandroid;

public interface EserviceConstants {

    //Naming constants
    String WORKLIST = "worklist";
    String DRAFTLIST = "draftlist";
    String APPLIST = "applist";
    /**
     * Each action constant's value is the lowercase verb itself.
     */
    String ACTION_SAVE = "save";
    String ACTION_REVISE = "revise";
    String ACTION_SUBMIT = "submit";
    String ACTION_DELETE = "delete";
    String ACTION_COPY = "copy";
    String ACTION_APPROVE = "approve";
    String ACTION_REJECT = "reject";
    String ACTION_WITHDRAW = "withdraw";
    String ACTION_CANCEL = "cancel";
    String PATH_APPRAISALREVIEW = "appraisalReview";
    String PATH_APPRAISALCYCLE = "appraisalCycle";
    String PATH_PAGEDEF = "pagedef";
    String PATH_PAGEITEMLIST = "pageItemList";
    String PATH_DYNPAGELIST = "dynamicPageList";
    String PATH_ITEMLIST = "itemList";
    String PATH_COMMENTLIST = "commentList";
    String PATH_OBJECTIVE = "objective";
    String PATH_APPRAISALCRITERION = "appraisalCriterion";
    String PATH_APPRAISALCONFIG = "appraisalConfig";
    String PATH_APPLAUSE = "applause";
    String PATH_EMP_RATING = "endYearEmployeeRating";
    String PATH_MGR_RATING = "endYearManagerRating";
    /**
     * Two separate keys for the agreed end-of-year rating are kept, and they differ only in
     * spelling. Code that matches one of these strings will not match the other.
     */
    String PATH_AGREED_RATING = "endYearAgreededRating";
    String PATH_AGREED_RATING2 = "endYearAgreedRating";
    String OBJCLASS_LANGUAGE = "language";
    String OBJCLASS_APPLAUSE = "applause";
    String OBJCLASS_MOBILITY = "mobility";
    String OBJCLASS_OBJECTIVE_ITEM = "objective-item";
    String OBJCLASS_REVIEW_ITEM = "review-item";
    String OBJCLASS_DYNFORM_ITEM = "dynform-item";

    //Intent action
    String INTENT_EDITMODE_CHANGED = "com.rs.eservicemobileandroid.EDITMODE_CHANGED";
    /**
     * The package-style prefix follows Android's convention for custom action names. A receiver
     * gets these broadcasts only if its filter uses exactly the same string.
     */
    String INTENT_LANGUAGE_CHANGED = "com.rs.eservicemobileandroid.LANGUAGE_CHANGED";
    String INTENT_YEAR_CHANGED = "com.rs.eservicemobileandroid.INTENT_YEAR_CHANGED";
    String INTENT_DATA_CHANGED = "com.rs.eservicemobileandroid.INTENT_DATA_CHANGED";

    //Argument Bundle
    String ARG_ID = "ARG_ID";
    /**
     * Keys for fragment argument Bundles, where each value equals its constant's name.
     */
    String ARG_YEAR = "ARG_YEAR";
    String ARG_OBJCLASS = "ARG_OBJCLASS";
    String ARG_TYPE = "ARG_TYPE";
    String ARG_ITEMID = "ARG_ITEMID";
    String ARG_STAFF_JSON = "ARG_STAFF_JSON";
    String ARG_COMMENTLIST_JSON = "ARG_COMMENTLIST_JSON";

    //TYPE
    String TYPE_TEAMCOMMENT = "TYPE_TEAMCOMMENT";
    String TYPE_APPRAISEE = "TYPE_APPRAISEE";
    String TYPE_SELF = "TYPE_SELF";

    //Notification related
    String INTENT_NOTIFICATION_RECEIVED = "com.rs.eservicemobileandroid.NOTIFICATION_RECEIVED";

    //EPM Type
    String EPM_TYPE_1 = "1";
    /**
     * EPM types are kept as the strings 1 and 2 rather than ints, so they are compared with equals
     * as text.
     */
    String EPM_TYPE_2 = "2";

}
