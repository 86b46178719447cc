/*
 * A function object that reads an endpoint's port, for places that need a plain function.
 */
package com.teldalor.ui.screen.mcp

import com.teldalor.service.mcp.http.McpAdvertisedEndpoint

private object McpEndpointPort : (McpAdvertisedEndpoint) -> Int {
    override fun invoke(endpoint: McpAdvertisedEndpoint): Int = endpoint.port
}
