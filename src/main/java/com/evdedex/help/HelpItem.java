/*
 * Describes one entry of the help menu: a title, a type constant and, for article rows, the asset
 * url of its HTML page. getHelpIndex builds the fixed menu from these entries. The type values 1
 * to 4 drive both the row layout and the click behaviour in the list adapter, and each section
 * ends with a LAST_LIST_ELEMENT so its trailing separator is hidden. Headers and the feedback
 * button use the two-argument constructor and carry a null url, which HelpActivity.switchContent
 * ignores.
 */
package com.evdedex.help;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple class making the helpmenu permanent datalist
 *
 */
public class HelpItem {
    private String title;
    private int type;


    //Helpfiles
    public final static String HELP_KARMA = "file:///android_asset/about_karma.html";
    public final static String HELP_SPACES = "file:///android_asset/about_spaces.html";
    public final static String HELP_TELEPORT = "file:///android_asset/about_teleport.html";
    public final static String HELP_AMBIENT = "file:///android_asset/about_ambient_notifications.html";
    public final static String HELP_ALIAS = "file:///android_asset/about_alias.html";
    public final static String HELP_POSTING = "file:///android_asset/about_posting.html";
    public final static String HELP_FEED = "file:///android_asset/about_feed.html";
    public final static String HELP_LOCATION_PRIVACY = "file:///android_asset/about_location_privacy.html";
    public final static String HELP_HERENOW = "file:///android_asset/about_herenow.html";
    private String url;

    //List item types
    public final static int NORMAL_LISTITEM = 1;
    /**
     * The values do not follow list order (HEADER is 2, the last row is 3). They only need to be
     * distinct, since the adapter uses them as view types.
     */
    public final static int LAST_LIST_ELEMENT = 3;
    public final static int HEADER = 2;
    public final static int FEEDBACK_BUTTON = 4;

    //Container methods
    public String getUrl() {
        return url;
    }

        public HelpItem(String Title, int type, String url)
        {
            this.title = Title;
            this.type = type;
            this.url = url;
        }

    /**
     * Leaves url null. This constructor is meant for entries that open no page.
     */
    public HelpItem(String Title, int type)
    {
        this.title = Title;
        this.type = type;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Setters return this so that calls can be chained.
     */
    public HelpItem setTitle(String Title)
    {
        this.title = Title;
        return this;
    }

    public int getType()
    {
        return type;
    }

    public HelpItem setType(int type)
    {
        this.type = type;
        return this;
    }

    //Construct the helpindex
    public static List<HelpItem> getHelpIndex(){

        List<HelpItem>  itemList;
        // A new list is built on each call, so every adapter gets its own copy of the menu.
        itemList = new ArrayList<HelpItem>();
        itemList.add(new HelpItem("Frequently Asked", HEADER));
        itemList.add(new HelpItem("What is HereNow?", NORMAL_LISTITEM, HELP_HERENOW));
        itemList.add(new HelpItem("How is my feed calculated?", NORMAL_LISTITEM, HELP_FEED));
        itemList.add(new HelpItem("Who sees my post?", NORMAL_LISTITEM, HELP_POSTING));
        itemList.add(new HelpItem("Changing my username", NORMAL_LISTITEM, HELP_ALIAS));
        // The last row of a section uses LAST_LIST_ELEMENT so that no separator shows just above
        // the next header.
        itemList.add(new HelpItem("Who sees my location?", LAST_LIST_ELEMENT, HELP_LOCATION_PRIVACY));

        itemList.add(new HelpItem("Sections", HEADER));
        itemList.add(new HelpItem("Spaces", NORMAL_LISTITEM, HELP_SPACES));
        itemList.add(new HelpItem("Karma points", NORMAL_LISTITEM, HELP_KARMA));
        itemList.add(new HelpItem("Teleport", NORMAL_LISTITEM, HELP_TELEPORT));
        itemList.add(new HelpItem("Ambient Notifications", LAST_LIST_ELEMENT, HELP_AMBIENT));

        // The feedback entry comes last and has no url. The adapter opens the feedback dialog for
        // it instead of a page.
        itemList.add(new HelpItem("Feedback", FEEDBACK_BUTTON));

        return itemList;
    }

}
