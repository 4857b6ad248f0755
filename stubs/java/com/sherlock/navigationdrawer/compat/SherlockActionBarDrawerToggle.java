/*
 * Stand-in for the ActionBarSherlock navigation-drawer toggle helper: ties a DrawerLayout's
 * start drawer to the action bar's home button. The home item opens or closes the drawer, and
 * the home indicator and its content description follow the drawer state.
 */
package com.sherlock.navigationdrawer.compat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

public class SherlockActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerImageRes;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                         int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /**
     * Shows the drawer indicator on the home button, described as the action the button will do
     * now: open the drawer while it is closed, close it while it is open.
     */
    public void syncState() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        if (drawerImageRes != 0) {
            actionBar.setHomeAsUpIndicator(drawerImageRes);
        }
        boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
        int description = open ? closeDrawerContentDescRes : openDrawerContentDescRes;
        if (description != 0) {
            actionBar.setHomeActionContentDescription(description);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /** The home item toggles the start drawer and is consumed; any other item is not. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /** Resyncs whenever the drawer comes to rest, also when subclasses override the callbacks above. */
    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState == DrawerLayout.STATE_IDLE) {
            syncState();
        }
    }
}
