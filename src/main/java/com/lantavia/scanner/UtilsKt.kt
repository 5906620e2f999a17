/*
 * Path helpers: the text after the last slash, or empty when there is none, and a file's length.
 */
package com.lantavia.scanner

import java.io.File

fun getFileNameFromPath(filePath: String): String {
    val index : Int = filePath.lastIndexOf("/")
    if(-1 != index) {
        return filePath.substring(index + 1)
    }
    return ""
}

fun getFileSizeForPath(pathName: String) : Long {
   return File(pathName).length()
}
