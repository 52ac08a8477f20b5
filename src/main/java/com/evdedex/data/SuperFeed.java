package com.evdedex.data;

/**
 * Stores various types of data as 1 feed item.
 */
public class SuperFeed {
    /**
     * Each TYPE_ constant indexes TYPES, so TYPE_NOTICE is 2 and TYPES[2] is "notice". Keep both
     * in the same order.
     */
    public static final int TYPE_POST = 0;
    public static final int TYPE_SIMPLE_SHARE = 1;
    public static final int TYPE_NOTICE = 2;
    public static final String [] TYPES  = {"post", "simpleShare", "notice"};

    //the type of data thats been assigned to this object, one of the names in TYPES
    public String type;
    public String title;
    //subTitle is the optional text (description)
    public String subTitle;
    //the image that was supplied
    public OmnioFile image;
    public OmnioPost post;
    //shareButtonText is the button text
    public String shareButtonText;
}
