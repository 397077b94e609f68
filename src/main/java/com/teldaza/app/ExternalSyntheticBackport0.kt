/*
 * Declares an empty internal class with no members or behaviour.
 */
package com.teldaza.app

internal class ExternalSyntheticBackport0
