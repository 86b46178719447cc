/*
 * Offers selectionKey as a function object, giving the same key EndpointItemContent compares with
 * the selected key.
 */
package com.teldalor.ui.screen.mcp

import com.teldalor.service.mcp.http.McpAdvertisedEndpoint

private object SelectionKeyFunction : (McpAdvertisedEndpoint) -> String {
    override fun invoke(endpoint: McpAdvertisedEndpoint): String = selectionKey(endpoint)
}
