/*
 * Lists the two ways of signing in to SFTP: a password or a private key.
 */
package com.teldalor.ui.screen.network.form

enum class SftpAuthType { Password, PrivateKey }
