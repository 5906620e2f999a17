/*
 * Lists the VPN upsell variants, each pairing a numeric type id with an icon and a description
 * string resource. The companion maps a stored id back to those resources by scanning all
 * constants, so lookups depend on typeId, not on declaration order. The ids are distinct, so at
 * most one constant can match.
 */
package com.lantavia.antivirus.dashboard;

import com.lantavia.antivirus.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum VpnUpsellType {
    ANONYMITY(0, R.drawable.ic_vpn_anonymity, R.string.vpn_small_upsell_anonymity),
    MULTI_PLATFORM(1, R.drawable.ic_vpn_multi_platform, R.string.vpn_small_upsell_multi_platform),
    GLOBAL(2, R.drawable.ic_vpn_global, R.string.vpn_small_upsell_global),
    PUBLIC_WIFI(3, R.drawable.ic_vpn_public_wifi, R.string.vpn_small_upsell_public_wifi);

    private static final EnumEntries<VpnUpsellType> entries = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    /**
     * The id kept in settings; it happens to equal the ordinal, but lookups compare only this
     * field.
     */
    private final int typeId;
    private final int iconResource;
    private final int descriptionResource;

    VpnUpsellType(int typeId, int iconResource, int descriptionResource) {
        this.typeId = typeId;
        this.iconResource = iconResource;
        this.descriptionResource = descriptionResource;
    }

    public static EnumEntries<VpnUpsellType> getEntries() {
        return entries;
    }

    public final int getDescriptionResource() {
        return this.descriptionResource;
    }

    public final int getIconResource() {
        return this.iconResource;
    }

    public final int getTypeId() {
        return this.typeId;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Scans all four constants; type 3 returns PUBLIC_WIFI's description. Any id outside 0 to
         * 3, such as -1, falls through to the throw.
         */
        public final int getDescriptionResourceByType(int type) {
            for (VpnUpsellType vpnUpsellType : values()) {
                if (vpnUpsellType.getTypeId() == type) {
                    return vpnUpsellType.getDescriptionResource();
                }
            }
            throw new java.util.NoSuchElementException("Array contains no element matching the predicate.");
        }

        /**
         * Same scan as the description lookup, so both fail together on an unknown id; type 0
         * gives ANONYMITY's icon.
         */
        public final int getIconResourceByType(int type) {
            for (VpnUpsellType vpnUpsellType : values()) {
                if (vpnUpsellType.getTypeId() == type) {
                    return vpnUpsellType.getIconResource();
                }
            }
            throw new java.util.NoSuchElementException("Array contains no element matching the predicate.");
        }
    }
}
