/*
 * Holds one queued entry: a name or path, the ISFILE value, an optional bundle id, a forced flag
 * and a creation time. The shorter package-private constructors chain into the full one. They
 * default bundleId to null, force to false and createdAt to 0, the same values DBKatastifAdapter
 * gives rows whose cursor lacks those columns.
 */
package com.lantavia.scanner.katastif;

public class UploadData {
    private int isFile;
    private String pkgname;
    private String bundleId;
    private boolean force;
    private long createdAt;

    UploadData(String pkgname, int isFile) {
        this(pkgname, isFile, null);
    }

    UploadData(String pkgname, int isFile, String bundleId) {
        this(pkgname, isFile, bundleId, false);
    }

    UploadData(String pkgname, int isFile, String bundleId, boolean force) {
        this(pkgname, isFile, bundleId, force, 0);
    }

    UploadData(String pkgname, int isFile, String bundleId, boolean force, long createdAt) {
        this.isFile = isFile;
        this.pkgname = pkgname;
        this.bundleId = bundleId;
        this.force = force;
        this.createdAt = createdAt;
    }

    public String getBundleId() {
        return bundleId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean getForce() {
        return force;
    }

    public int getIsFile() {
        return isFile;
    }

    public String getPkgname() {
        return pkgname;
    }

    @Override
    public String toString() {
        return "UploadData [isFile=" + isFile + ", pkgname=" + pkgname + ", force=" + force + ", createdAt=" + createdAt + "]";
    }
}
