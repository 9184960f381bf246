package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.moreapps.MoreAppsActivity;

/**
 * The more-apps screen of this app (the menu's "more apps").
 */
public class TattooMoreAppsActivity extends MoreAppsActivity {
}
