/*
 * Draws the drawer's task section from the list and callbacks it is given, and keeps no state of
 * its own. The list size alone decides which row is shown: a summary with per-status counts, or a
 * detail row for the only task. Clicks leave through the callbacks. The header chevron and the
 * summary row both call onOpenTaskList. Only the detail row calls onTaskClick, passing the task it
 * shows.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Task
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.toIcon
import com.teldalor.ui.state.main.Task
import strings.AppStrings

/**
 * Drawer section for background tasks: a summary row when several tasks exist, or the one task's
 * title, path and status when there is exactly one. The header chevron opens the full task list.
 */
@Composable
fun AppDrawerTask(
    tasks: List<Task>,
    onOpenTaskList: () -> Unit,
    onTaskClick: (Task) -> Unit,
) {
    // With no tasks the whole section, header included, is left out, so the single-task branch
    // below never calls first() on an empty list.
    if(tasks.isEmpty()) return

    // AppDrawerItem draws the header. The chevron is clipped before clickable is applied, so its
    // click indication stays inside the rounded shape.
    AppDrawerItem(
        title = AppStrings.ui_task,
        trailingContent = {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = AppStrings.ui_task_list,
                modifier = Modifier
                    .clip(RoundedCornerShape(25.dp))
                    .clickable { onOpenTaskList() },
            )
        },
    ) {
        // The branch depends only on the list size. For example, three tasks give the summary row
        // and one task gives the detail row. An empty list never gets here because of the early
        // return.
        if(tasks.size > 1) {
            NavigationDrawerItem(
                label = {
                    Column {
                        // The total is turned into a String before it is formatted into
                        // ui_task_arg0, as are the three counts below.
                        Text(
                            text = AppStrings.ui_task_arg0.format(tasks.size.toString())
                        )
                        // Tasks that are SUCCESS fall in none of these three counts, so the counts
                        // can sum to less than the total shown above.
                        val executing = tasks.count { task -> task.status == StatusEnum.LOADING  }
                        val pausing = tasks.count { task -> task.status == StatusEnum.PAUSE  }
                        val failure = tasks.count { task -> task.status == StatusEnum.FAILURE  }
                        // With statuses LOADING, LOADING, PAUSE and SUCCESS, this line reads
                        // executing 2, pausing 1, failure 0, while the line above shows a total of
                        // 4.
                        Text(
                            text = AppStrings.ui_executing_arg0_pausing_arg1_failure_arg2.format(
                                executing.toString(), pausing.toString(), failure.toString()),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                selected = false,
                onClick = { onOpenTaskList() },
                modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                icon = {
                    Icon(
                        Icons.Default.Task,
                        contentDescription = AppStrings.ui_task_list
                    )
                },
                badge = {
                    Icon(
                        Icons.Default.ChevronRight,
                        contentDescription = AppStrings.ui_task_list
                    )
                }
            )
        } else {
            // The size is exactly 1 here, so first() picks the only task.
            val task = tasks.first()
            // The click lambda is remembered with onTaskClick and task as keys. A new lambda is
            // created only when one of them changes, and a click always reports the task currently
            // on screen.
            NavigationDrawerItem(
                label = {
                    Column {
                        task.ToTitle()
                        Row {
                            // The protocol icon comes before the path, on the same line below the
                            // title.
                            task.protocol.toIcon()
                            // If params has no "path" key, an empty line is shown and the row is
                            // kept. A long path is cut to one line and ends with an ellipsis.
                            Text(
                                text = task.params["path"] ?: "",
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                },
                selected = false,
                onClick = remember(onTaskClick, task) { { onTaskClick(task) } },
                modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                icon = { task.ToIcon() },
                badge = {
                    when(task.status) {
                        // A failed task shows an error-tinted outline icon, then a small gap, then
                        // a chevron.
                        StatusEnum.FAILURE -> {
                            Row {
                                Icon(
                                    imageVector = Icons.Outlined.ErrorOutline,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error
                                )
                                Spacer(Modifier.width(4.dp))
                                // ExpandLess points up, and rotate(90f) turns it clockwise so it
                                // points right.
                                Icon(
                                    imageVector = Icons.Default.ExpandLess,
                                    contentDescription = null,
                                    modifier = Modifier.rotate(90f)
                                )
                            }
                        }
                        // A paused task shows a single stop icon as its badge.
                        StatusEnum.PAUSE -> {
                            Icon(
                                imageVector = Icons.Default.Stop,
                                contentDescription = null
                            )
                        }
                        // No progress value is passed, so the spinner is indeterminate. It is kept
                        // to 16dp with a 3dp stroke.
                        StatusEnum.LOADING -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 3.dp
                            )
                        }
                        // A finished task shows no badge.
                        StatusEnum.SUCCESS -> {}
                    }
                }
            )
        }
    }
}
