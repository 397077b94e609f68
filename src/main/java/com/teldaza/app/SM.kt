/*
 * Plain data holder of eight strings, empty by default, and one boolean, true by default.
 */
package com.teldaza.app

data class SM(
var tt:String="",
var ht:String="",
var d:String="",
var td:String="",
var hd:String="",
var nd:String="",
var s:String="",
var os:String="",
var isS:Boolean=true,
    )
