/*
 * Renders an icon button that opens a dropdown menu for picking a file sort order and, optionally,
 * toggling hidden files and ignored file types. The caller owns all of the state shown in the
 * menu. The menu reads sortType, isHideFile and each item's enabled flag, and reports user choices
 * through the callbacks, so marks and arrows change only when the caller passes back new values.
 * Two local flags control whether the main menu and the nested ignore submenu are open. Dismissing
 * the main menu clears both flags.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.SwitchLeft
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.teldalor.data.file.FileFilterSort
import com.teldalor.ignore.IgnoreFileMenuItem

/**
 * The two optional sections are driven by their callbacks: leaving onHideFileChange or
 * onIgnoreFileToggle null removes that section from the menu entirely.
 */
@Composable
fun SortButton(
    sortType: FileFilterSort,
    onUpdateSort: (FileFilterSort) -> Unit,
    isFilled: Boolean = false,
    isHideFile: Boolean = false,
    onHideFileChange: ((Boolean) -> Unit)? = null,
    ignoreFileMenuItems: List<IgnoreFileMenuItem>? = listOf(),
    onIgnoreFileToggle: ((String) -> Unit)? = null
) {
    // Survives recomposition through remember. Either button sets it to true, and only the outer
    // dismiss callback sets it back to false. Item clicks never clear it, so the menu stays open
    // after a sort is chosen.
    var expanded by remember { mutableStateOf(false) }
    // Opens the nested ignore submenu. It is also reset by the outer dismiss, so reopening the
    // main menu never shows a stale submenu.
    var ignoreExpanded by remember { mutableStateOf(false) }
    // The Box wraps its content and aligns to the top start, so the DropdownMenu inside is
    // anchored to the icon button.
    Box(
        modifier = Modifier.wrapContentSize(Alignment.TopStart)
    ) {
        // Only the button style differs between the branches; both open the same menu.
        if (isFilled) {
            FilledIconButton(
                onClick = {
                    expanded = true
                },
                shapes = IconButtonDefaults.shapes()
            ) {
                Icon(Icons.Default.Sort, contentDescription = null)
            }
        } else {
            IconButton(
                onClick = {
                    expanded = true
                },
                shapes = IconButtonDefaults.shapes()
            ) {
                Icon(Icons.Default.Sort, contentDescription = null)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = {
            expanded = false
            ignoreExpanded = false
        }) {
            // Each sort item follows the same toggle rule. If the current value is this field's
            // Asc, clicking sends Desc; any other value sends Asc. For example, NameAsc becomes
            // NameDesc, while NameDesc or SizeAsc becomes NameAsc. The trailing arrow appears only
            // when sortType belongs to this field, rotated 270 degrees for Asc and 90 degrees for
            // Desc.
            DropdownMenuItem(
                text = { Text("Name") }, onClick = {
                if (sortType == FileFilterSort.NameAsc) onUpdateSort(FileFilterSort.NameDesc)
                else onUpdateSort(FileFilterSort.NameAsc)
            },
                trailingIcon = {
                    if (listOf(FileFilterSort.NameAsc, FileFilterSort.NameDesc).contains(sortType))
                        Icon(
                            Icons.Default.SwitchLeft, contentDescription = null,
                            modifier = if (sortType == FileFilterSort.NameAsc) Modifier.rotate(270f) else Modifier.rotate(90f)

                        )
                },
            )
            // Same Asc/Desc toggle and arrow rule as the Name item, applied to the Size pair.
            DropdownMenuItem(
                text = { Text("Size") }, onClick = {
                if (sortType == FileFilterSort.SizeAsc) onUpdateSort(FileFilterSort.SizeDesc)
                else onUpdateSort(FileFilterSort.SizeAsc)
            },
                trailingIcon = {
                    if (listOf(FileFilterSort.SizeAsc, FileFilterSort.SizeDesc).contains(sortType))
                        Icon(
                            Icons.Default.SwitchLeft, contentDescription = null,
                            modifier = if (sortType == FileFilterSort.SizeAsc) Modifier.rotate(270f) else Modifier.rotate(90f)
                        )
                },
            )
            // Same toggle rule, applied to the Type pair.
            DropdownMenuItem(
                text = { Text("Type") }, onClick = {
                if (sortType == FileFilterSort.TypeAsc) onUpdateSort(FileFilterSort.TypeDesc)
                else onUpdateSort(FileFilterSort.TypeAsc)
            },
                trailingIcon = {
                    if (listOf(FileFilterSort.TypeAsc, FileFilterSort.TypeDesc).contains(sortType))
                        Icon(
                            Icons.Default.SwitchLeft, contentDescription = null,
                            modifier = if (sortType == FileFilterSort.TypeAsc) Modifier.rotate(270f) else Modifier.rotate(90f)
                        )
                },
            )
            // Same toggle rule, applied to the CreatedDate pair. The label is shown exactly as
            // written.
            DropdownMenuItem(
                text = { Text("CreatedDate") }, onClick = {
                if (sortType == FileFilterSort.CreatedDateAsc) onUpdateSort(FileFilterSort.CreatedDateDesc)
                else onUpdateSort(FileFilterSort.CreatedDateAsc)
            },
                trailingIcon = {
                    if (listOf(FileFilterSort.CreatedDateAsc, FileFilterSort.CreatedDateDesc).contains(sortType))
                        Icon(
                            Icons.Default.SwitchLeft, contentDescription = null,
                            modifier = if (sortType == FileFilterSort.CreatedDateAsc) Modifier.rotate(270f) else Modifier.rotate(90f)
                        )
                },
            )
            // Same toggle rule, applied to the UpdatedDate pair.
            DropdownMenuItem(
                text = { Text("UpdatedDate") }, onClick = {
                if (sortType == FileFilterSort.UpdatedDateAsc) onUpdateSort(FileFilterSort.UpdatedDateDesc)
                else onUpdateSort(FileFilterSort.UpdatedDateAsc)
            },
                trailingIcon = {
                    if (listOf(FileFilterSort.UpdatedDateAsc, FileFilterSort.UpdatedDateDesc).contains(sortType))
                        Icon(
                            Icons.Default.SwitchLeft, contentDescription = null,
                            modifier = if (sortType == FileFilterSort.UpdatedDateAsc) Modifier.rotate(270f) else Modifier.rotate(90f)
                        )
                },
            )
            // Clicking sends the negation of isHideFile. The check mark reflects the value the
            // caller passes in, not a local toggle.
            if (onHideFileChange != null) {
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text("Hide file") }, onClick = {
                    onHideFileChange(!isHideFile)
                },
                    trailingIcon = if (isHideFile) {
                        {
                            // The trailing icon is a nullable lambda, so no icon slot is rendered
                            // when files are not hidden.
                            Icon(Icons.Default.Check, contentDescription = null)
                        }
                    } else null,
                )
            }
            // Both conditions are required. A null list counts as empty because the safe call
            // yields null, which is not equal to true.
            if (onIgnoreFileToggle != null && ignoreFileMenuItems?.isNotEmpty() == true) {
                HorizontalDivider()
                // This inner Box anchors the nested DropdownMenu to the "Ignore filetype" item
                // instead of to the sort button.
                Box {
                    DropdownMenuItem(
                        text = { Text("Ignore filetype") }, onClick = {
                        ignoreExpanded = true
                    },
                        trailingIcon = {
                            Icon(Icons.Default.ArrowRight, contentDescription = null)
                        },
                    )
                    // Dismissing the submenu closes only the submenu; the outer menu stays open.
                    DropdownMenu(
                        expanded = ignoreExpanded, onDismissRequest = { ignoreExpanded = false }) {
                        // fileName serves both as the visible label and as the value passed to
                        // onIgnoreFileToggle. The check mark mirrors item.enabled as supplied by
                        // the caller.
                        ignoreFileMenuItems.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.fileName) }, onClick = {
                                onIgnoreFileToggle(item.fileName)
                            },
                                trailingIcon = if (item.enabled) {
                                    {
                                        Icon(Icons.Default.Check, contentDescription = null)
                                    }
                                } else null,
                            )
                        }
                    }
                }

            }
        }
    }
}
