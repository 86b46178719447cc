package com.teldalor.ui.screen.network

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.network.Network
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.utils.NetworkAddress
import com.teldalor.utils.ShareNetworkLink
import com.teldalor.utils.SmbNetworkAddress
import com.teldalor.utils.WebDavBaseUrl

/**
 * The form carries the inputs for every protocol (FTP, SFTP, SMB, WebDAV, S3) at once;
 * protocolName is passed along with them, and editFormItems decides which of them to show.
 */
class NetworkEditScreen : AppScreenRoute {

	// Lays out the edit form as a grid inside the scaffold padding; the grid items are built by editFormItems.
	@Composable
	private fun EditFormGrid(
		network: Network,
		nameState: MutableState<String>,
		nameError: Boolean,
		hostState: MutableState<String>,
		shareError: Boolean,
		shareErrorMessage: String,
		resolvedBaseUrl: String,
		passwordState: MutableState<String>,
		parsedShare: ShareNetworkLink?,
		protocolName: String,
		hostError: Boolean,
		ftpHostErrorMessage: String?,
		ftpParsedHost: NetworkAddress?,
		usernameState: MutableState<String>,
		passiveModeState: MutableState<Boolean>,
		ftpsEnabledState: MutableState<Boolean>,
		ftpPathEncodingState: MutableState<String>,
		sftpHostErrorMessage: String?,
		sftpParsedHost: NetworkAddress?,
		sftpAuthTypeState: MutableState<String>,
		privateKeyState: MutableState<String>,
		knownHostsState: MutableState<String>,
		smbHostErrorMessage: String?,
		smbParsedHost: SmbNetworkAddress?,
		smbShareState: MutableState<String>,
		smbShareError: Boolean,
		smbShareErrorMessage: String?,
		smbDomainState: MutableState<String>,
		webDavHostErrorMessage: String?,
		webDavParsedHost: WebDavBaseUrl?,
		webDavAuthTypeState: MutableState<String>,
		webDavTokenState: MutableState<String>,
		webDavTokenHeaderNameState: MutableState<String>,
		webDavTokenPrefixState: MutableState<String>,
		webDavHeadersState: MutableState<String>,
		s3HostError: Boolean,
		s3HostErrorMessage: String?,
		s3ParsedEndpoint: WebDavBaseUrl?,
		s3AccessKeyError: Boolean,
		s3SecretKeyError: Boolean,
		s3SessionTokenState: MutableState<String>,
		s3BucketState: MutableState<String>,
		s3BucketError: Boolean,
		s3RegionState: MutableState<String>,
		s3RegionError: Boolean,
		s3ForcePathStyleState: MutableState<Boolean>,
		padding: PaddingValues,
	) {
		// fillMaxSize comes before padding, so the grid takes the whole screen and is then inset
		// by the scaffold's content padding.
		val modifier = Modifier.fillMaxSize().padding(padding)
		// The inner padding is applied after the scaffold padding, so the 16dp sides and 12dp
		// bottom sit inside the insets rather than overlapping them.
		val modifier_1 = (modifier).padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
		// fabPadding reserves room at the end of the list so the last form rows can scroll clear
		// of a floating action button.
		GridList(
			modifier = modifier_1,
			fabPadding = gridListFabPadding,
			horizontalSpacing = 16.dp,
			verticalSpacing = 16.dp,
		) {
			// Arguments are positional, so their order must match editFormItems exactly: the
			// values and error flags first, then the editable states, then the grid scope. Several
			// neighbours share a type (Boolean, String?, MutableState<String>), so swapping two
			// would still compile but wire a field to the wrong state.
			editFormItems(
				network, nameError, shareError, shareErrorMessage, resolvedBaseUrl,
				parsedShare, protocolName, hostError, ftpHostErrorMessage, ftpParsedHost,
				sftpHostErrorMessage, sftpParsedHost, smbHostErrorMessage, smbParsedHost,
				smbShareError, smbShareErrorMessage, webDavHostErrorMessage, webDavParsedHost,
				s3HostError, s3HostErrorMessage, s3ParsedEndpoint, s3AccessKeyError,
				s3SecretKeyError, s3BucketError, s3RegionError,
				nameState, hostState, passwordState, usernameState, passiveModeState,
				ftpsEnabledState, ftpPathEncodingState, sftpAuthTypeState, privateKeyState,
				knownHostsState, smbShareState, smbDomainState, webDavAuthTypeState,
				webDavTokenState, webDavTokenHeaderNameState, webDavTokenPrefixState,
				webDavHeadersState, s3SessionTokenState, s3BucketState, s3RegionState,
				s3ForcePathStyleState, this,
			)
		}
	}
}
