/*
 * Key provider that returns null for every task, including null input.
 */
package com.teldalor.ui.screen.task

import com.teldalor.ui.state.main.Task

object NoItemKey {
        operator fun invoke(item: Task?): Nothing? = null
}
