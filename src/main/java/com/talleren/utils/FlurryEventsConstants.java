/*
 * Holds readable event names grouped by the screen or control they come from: homepage, menu bar,
 * news, multimedia, poll, report, notification list and settings. Two short lowercase strings come
 * first. The fields are declared without modifiers, which an interface makes public, static and
 * final. Unlike FlurryConstants, none of these values carries an "Android- " prefix.
 */
package com.talleren.utils;

public interface FlurryEventsConstants {

    /**
     * TITLE and ID are single lowercase words, unlike the sentence-style names below, and name no
     * screen.
     */
    String TITLE = "title";
    String ID = "id";

    String HOMEPAGE_VIDEO_VIEWED = "Video viewed from homepage";
    String HOMEPAGE_NEWS_VIEWED = "News views from homepage";
    String HOMEPAGE_REPORT_VIEWED = "Report viewed from homepage";
    String HOMEPAGE_TWITTER_VIEWED = "Twitter viewed from homepage";
    String HOMEPAGE_ABOUT_US_VIEWED = "About us viewed from homepage";

    String MENU_BAR_HOME_TAPPED = "Home tapped from menu bar";
    String MENU_BAR_NEWS_TAPPED = "News tapped from menu bar";
    String MENU_BAR_MULTIMEDIA_TAPPED = "Multimedia tapped from menu bar";
    String MENU_BAR_REPORT_TAPPED = "Report tapped from menu bar";
    String MENU_BAR_SOCIAL_TAPPED = "Social tapped from menu bar";
    String MENU_BAR_SETTING_TAPPED = "Setting tapped from menu bar";
    String MENU_BAR_POLL_TAPPED = "Poll tapped from menu bar";

    String NEWS_VIEWED_NEWS_SECTION = "News viewed from News section";

    String MULTIMEDIA_SECTION_VIDEO_VIEWED = "Video viewed from Multimedia section";

    String POLL_SECTION_POLL_VIEWED = "Poll viewed from Poll section";
    String POLL_SECTION_VOTE_SUBMITTED = "Vote submitted from Poll section";

    String REPORT_SECTION_REPORT_VIEWED = "Report viewed from Report section";

    String NOTIFICATION_LIST_VIDEO_VIEW = "Video view from notification list";
    String NOTIFICATION_LIST_REPORT_VIEW = "Report view from notification list";

    String SETTING_TAB_ABOUT_US = "About Us viewed from Settings section";
    String SETTING_TAB_CONTACT_US = "Contact Us viewed from Settings section";
    String SETTING_TAB_PRIVACY_POLICY = "Privacy Policy viewed from Settings section";
    String SETTING_TAB_DISCLAIMER = "Disclaimer viewed from Settings section";
    String SETTING_TAB_NOTIFICATION_LIST = "Notification List viewed from Settings section";
    /**
     * Its text names only the action and not the Settings section, unlike the five entries above
     * it.
     */
    String SETTING_TAB_FEEDBACK = "Feedback sent";

}
