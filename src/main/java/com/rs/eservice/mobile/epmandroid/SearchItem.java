package com.rs.eservice.mobile.epmandroid;

/**
 * A search item: a match option (default "EQ") and a value.
 */
public class SearchItem {

    public String option = "EQ";
    public String value = "";


    public SearchItem(String value) {
        this.value = value;
    }

    public SearchItem(String option, String value) {
        this.option = option;
        this.value  = value;

    }
}
