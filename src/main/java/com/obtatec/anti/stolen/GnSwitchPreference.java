package com.obtatec.anti.stolen;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The main protection switch of the settings screen (key main_switch in xml/setting_prefs).
 */
public class GnSwitchPreference extends SwitchPreference {

    public GnSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
