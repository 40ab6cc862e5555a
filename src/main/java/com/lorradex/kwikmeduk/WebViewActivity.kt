package com.lorradex.kwikmeduk

private const val TAG = "WebViewActivity"
/**
 * The page load limit is 20000 ms, which is 20 seconds.
 */
private const val PAGE_LOAD_TIMEOUT_MS = 20000L
