package com.lantavia.antivirus.dashboard;

import androidx.fragment.app.Fragment;

import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;

/**
 * A card on the dashboard: its icon, title and button text, and where a tap on it leads.
 */
public abstract class DashboardCard {

    public abstract int getTitleRes();

    public abstract int getIconRes();

    public abstract int getButtonTextRes();

    public abstract void navigate(Fragment fragment);

    protected AppPreferences getSettings() {
        return AppServices.getPreferences();
    }
}
