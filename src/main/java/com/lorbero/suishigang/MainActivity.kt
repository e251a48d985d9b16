/*
 * Fixes the app's web origin and tests whether a URI is on it, or is its chat page.
 */
package com.lorbero.suishigang

import android.net.Uri

const val ORIGIN = "https://app.example"

fun isOfficialOrigin(url: Uri): Boolean = url.scheme == "https" && url.authority == "app.example"

private fun isChatPage(url: Uri): Boolean = isOfficialOrigin(url) && (url.path == "/im" || url.path == "/im/")
