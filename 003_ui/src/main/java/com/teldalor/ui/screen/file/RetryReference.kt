/*
 * Wraps a discovery object as a plain function value that retries discovery for the endpoint it is
 * given.
 */
package com.teldalor.ui.screen.file

import com.teldalor.ui.state.file.CopyDestinationDiscovery
import com.teldalor.ui.state.file.CopyEndpointIdentity

private class RetryReference(
    private val discovery: CopyDestinationDiscovery
) : (CopyEndpointIdentity) -> Unit {
    override fun invoke(endpoint: CopyEndpointIdentity) =
        discovery.retry(endpoint)
}
