/*
 * A function object that reads an endpoint's host, for places that need a plain function.
 */
package com.teldalor.ui.screen.mcp

import com.teldalor.service.mcp.http.McpAdvertisedEndpoint

private object McpEndpointHost : (McpAdvertisedEndpoint) -> String {
    override fun invoke(endpoint: McpAdvertisedEndpoint): String = endpoint.host
}
