/*
 * Immutable holder pairing a photo's file name and File with a timestamp and an optional package
 * and app name.
 */
package com.bd.android.shared.sphoto

import java.io.File

data class SnapPhotoDetails(val fileName: String,
                            val fileObject: File,
                            val timestamp: Long,
                            val packageName: String?,
                            val appName: String?)
