@file:JvmName("BaseFragmentKt")

package com.teldaza.app

/**
 * Top-level, so one flag is shared by every fragment for the whole process.
 */
var isLocationDialogShow = false
