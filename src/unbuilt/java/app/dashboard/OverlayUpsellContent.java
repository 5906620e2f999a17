/*
 * Maps an upsell type to icon, app-name, call-to-action and description resources and to two
 * visibility values: type 1 selects the bms resources, type 2 the VPN ones, and any other type
 * yields resource id 0. Type and source are set from outside, and the setters ignore 0 and null,
 * so they never clear a value already set.
 */
package app.dashboard;

import androidx.lifecycle.ViewModel;

import com.lantavia.antivirus.R;

import kotlin.jvm.internal.Intrinsics;

public final class OverlayUpsellContent extends ViewModel {
    private int type;
    private String source;

    public final int getIconRes() {
        int i = this.type;
        if (i == 1) {
            return R.drawable.ic_lantavia;
        }
        if (i != 2) {
            return 0;
        }
        return R.drawable.ic_lantavia_vpn;
    }

    public final int getAppNameRes() {
        int i = this.type;
        if (i == 1) {
            return R.string.bms_app_name;
        }
        if (i != 2) {
            return 0;
        }
        return R.string.vpn_app_name;
    }

    public final int getBmsVisibility() {
        // 0 and 8 are View.VISIBLE and View.GONE, so the bms views show only for type 1.
        return this.type == 1 ? 0 : 8;
    }

    public final int getCtaTextRes() {
        int i = this.type;
        if (i == 1) {
            return R.string.bms_upsell_cta_text;
        }
        if (i != 2) {
            return 0;
        }
        return R.string.vpn_overlay_upsell_cta_text;
    }

    public final int getDescriptionRes() {
        int i = this.type;
        if (i == 1) {
            return R.string.bms_overlay_upsell_description;
        }
        if (i != 2) {
            return 0;
        }
        return R.string.vpn_overlay_upsell_description;
    }

    public final int getType() {
        return this.type;
    }

    public final String getSource() {
        String str = this.source;
        // Source must be set before it is read; otherwise this throws an uninitialized-property
        // exception, and the null assignment is never reached.
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("source");
            str = null;
        }
        return str;
    }

    public final int getVpnVisibility() {
        return this.type == 2 ? 0 : 8;
    }

    public final void setType(int type) {
        // A type of 0 is ignored, so any type already set is kept.
        if (type == 0) {
            return;
        }
        this.type = type;
    }

    public final void setSource(String source) {
        if (source == null) {
            return;
        }
        this.source = source;
    }
}
