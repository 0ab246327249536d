/*
 * Picks the Persian or the English text of a message by the default locale.
 */
package com.pellazo.android

import java.util.Locale

/** The Persian text when the default locale's language is "fa", else the English one. */
fun tr(fa: String, en: String): String = if (Locale.getDefault().language == "fa") fa else en
