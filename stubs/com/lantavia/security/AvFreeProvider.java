/*
 * Stand-in for the companion security app's provider (content://com.lantavia.security.avfree),
 * which belongs to that other app, not to this one: its getType answers whether the companion
 * is licensed ("true" makes AppHelper.isThirdPartyLicensed true). This stand-in always answers
 * "false": unlicensed, so this app keeps protecting the device. It is not in this app's
 * manifest; the host registers it when it installs the companion app.
 */
package com.lantavia.security;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class AvFreeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.lantavia.security.avfree";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "false";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
