/*
 * Fixed list of navigation drawer commands. Each one carries a title and icon resource, a boolean
 * flag, a toolbar color and an analytics screen name. findCommand maps a screen name back to a
 * command and falls back to the SPACE separator, so callers never receive null for a name that is
 * not found.
 */
package com.talsafen.offlinelib;

import com.talsafen.analytics.Tracker;

public enum DRAWER_MENU_CMD {

    /**
     * The arguments are, in order: title resource, icon resource, selected flag, toolbar color
     * resource and screen name.
     */
    TRANSLATOR(R.string.translator, R.drawable.ic_drawer_main, true , R.color.tb_color_translator, Tracker.Screen.Translator.toString()),

    DIALOG(R.string.dialog_menu_item,R.drawable.ic_drawer_dialog,true, R.color.tb_color_translator, Tracker.Screen.Dialog.toString()),
    PHRASEBOOK(R.string.phrase_book_title,R.drawable.ic_drawer_phrasebook,true, R.color.tb_color_phrase, Tracker.Screen.Phrasebook.toString()),
    HISTORY(R.string.history_menu_title,R.drawable.ic_drawer_history,true, R.color.tb_color_history, Tracker.Screen.History.toString()),
    SMS(R.string.sms_title,R.drawable.ic_drawer_sms,false, R.color.tb_color_translator, Tracker.Screen.TranslateSms.toString()),
    /**
     * All zeros and an empty screen name; findCommand returns this entry when nothing matches.
     */
    SPACE(0,0,false, 0, ""),  // RAZDELITEL'
    /**
     * PURCHASE and OFFLINE share their title, icon and screen name. findCommand therefore returns
     * PURCHASE for that name, because it is declared first.
     */
    PURCHASE( R.string.offline_title, R.drawable.ic_drawer_offline,false, R.color.tb_color_translator, Tracker.Screen.Offline.toString()),

    OFFLINE( R.string.offline_title, R.drawable.ic_drawer_offline,false, R.color.tb_color_translator, Tracker.Screen.Offline.toString()),
    SETTINGS(R.string.setting_title,R.drawable.ic_drawer_settings,false, R.color.tb_color_translator, Tracker.Screen.Settings.toString()),
    FEEDBACK(R.string.feedback_menu_item,R.drawable.ic_drawer_feedback,true, R.color.tb_color_help, Tracker.Screen.Feedback.toString()),
    HELP_FEEDBACK(R.string.help_feedback_menu_item,R.drawable.ic_drawer_feedback,true,R.color.tb_color_help,  Tracker.Screen.HelpFeedback.toString()),

    ABOUT(R.string.about_title,R.drawable.ic_drawer_about,false, R.color.tb_color_translator, Tracker.Screen.About.toString());



    private int resTitle;
    private int resIcon;
    private boolean selected;
    /**
     * Public and not final, so any caller can change the color for every user of this constant.
     */
    public int tb_color;
    /**
     * Matched by findCommand. Like tb_color it is public and not final.
     */
    public  String screen;

    private DRAWER_MENU_CMD( int resTitle, int resIcon,boolean selected, int tb_color, String  screen ){
        this.resTitle = resTitle;
        this.resIcon = resIcon;
        this.selected = selected;
        this.tb_color =tb_color;
        this.screen = screen;
    }

    public int getResIconId(){
        return resIcon;
    }

    public int getResTitleId(){
        return resTitle;
    }

    public boolean isSelected (){
        return selected;
    }

    public int getColor(){
        return tb_color;
    }

    public String getScreenName(){
        return screen;
    }


    /**
     * Scans values() in declaration order and returns the first exact match. Example: "" matches
     * SPACE itself. A null argument throws NullPointerException from compareTo.
     */
    public static DRAWER_MENU_CMD findCommand( String  screen
    ) {
        DRAWER_MENU_CMD res;

        res = null;
        for ( DRAWER_MENU_CMD c : DRAWER_MENU_CMD.values() ) {
            if ( c.screen.compareTo( screen
            ) == 0 ) {
                res = c;
                break;
            }
        }
        if ( res == null )
            res	=  SPACE;

        return res;
    }
}
