/*
 * Lets the user edit a key string, checks it on every recomposition, and can fill it with a random
 * 32-character value. The text is held in saveable state, and the check result controls the
 * confirm button, the field's error styling and its supporting line. Confirm passes the text to
 * onConfirm only when it is valid. Cancel and outside-dismiss both call onDismiss.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import strings.AppStrings

/**
 * 加密密钥编辑对话框
 *
 * 提供密钥输入、验证、随机生成功能
 */
@Composable
fun CryptoKeyDialog(
    initText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Because the state is keyed on initText, a new initText from the caller discards any edits.
    var text by rememberSaveable(initText) { mutableStateOf(initText) }

    // 单一验证函数
    val (isError, errorMessage) = validateKey(text)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (!isError) onConfirm(text) },
                enabled = !isError && text.isNotBlank()
            ) { Text(AppStrings.ui_confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
        title = { Text(AppStrings.ui_edit_crypto_key) },
        text = {
            Column {
                // When the key is valid, supportingText is null, so no error line is shown.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(AppStrings.ui_crypto_key) },
                    supportingText = if (isError) {
                        { Text(errorMessage, color = MaterialTheme.colorScheme.error) }
                    } else null,
                    isError = isError
                )
                // Overwrites the typed text. A 32-character result is never blank and is at least
                // 8 long, so it always passes the check.
                Button(
                    onClick = { text = generateRandomKey(32) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                ) { Text(AppStrings.ui_generate_random_key_32) }
            }
        }
    )
}

/** 验证密钥有效性 */
private fun validateKey(input: String): Pair<Boolean, String> = when {
    // Blank is checked first, so "   " gets the empty-key message rather than the length message.
    input.isBlank() -> true to AppStrings.ui_key_cannot_empty
    // Length is counted in chars, so "abcdefg" (7) fails and "abcdefgh" (8) passes.
    input.length < 8 ->
        true to AppStrings.ui_key_length_must_least_8_bits
    else -> false to ""
}

/** 生成随机密钥 */
private fun generateRandomKey(length: Int = 32): String {
    // With 62 symbols, each character gives about 5.95 bits, so 32 characters give about 190 bits.
    val charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    // Wrapping SecureRandom lets charset.random draw each character from it.
    val random = SecureRandom().asKotlinRandom()
    // A length of 0 or less makes the range empty and returns an empty string.
    return (1..length).map { charset.random(random) }.joinToString("")
}
