/*
 * Builds navigation actions to the dashboard destination that carry an optional source string in
 * their arguments. Companion is the only factory, and each call returns a new DashboardAction.
 * Every action has the same fixed destination id, so equality, hash and text depend on source
 * alone.
 */
package app.startup;

import android.os.Bundle;

import bm.t_2;

import com.lantavia.antivirus.R;

import y3.e1_2;

public final class DashboardDirections {

    public static final DashboardActions Companion = new DashboardActions();

    private static final class DashboardAction implements e1_2 {

        /**
         * May be null; it is put into the bundle under "source" as it is.
         */
        private final String source;
        private final int actionId;

        public DashboardAction(String source) {
            this.source = source;
            this.actionId = R.id.action_global_dashboardFragment;
        }

        public DashboardAction() {
            // Builds an action whose source is null.
            this((String) null);
        }

        @Override
        public Bundle a() {
            Bundle bundle = new Bundle();
            bundle.putString("source", this.source);
            return bundle;
        }

        @Override
        public int b() {
            return this.actionId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DashboardAction)) return false;

            DashboardAction that = (DashboardAction) other;
            // actionId is the same for every instance, so only source is compared.
            if (!t_2.a(this.source, that.source)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // A null source hashes to 0, and equal sources give equal hashes, in line with equals.
            return this.source == null ? 0 : this.source.hashCode();
        }

        @Override
        public String toString() {
            return "ActionGlobalDashboardFragment(source=" + this.source + ")";
        }
    }

    public static final class DashboardActions {

        private DashboardActions() {
        }

        public final e1_2 actionGlobalDashboardFragment(String source) {
            return new DashboardAction(source);
        }
    }
}
