package com.teldalor.ui.screen.task

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter

@Composable
internal fun selectionIcon(): Painter = rememberVectorPainter(Icons.Default.Checklist)

@Composable
internal fun pauseFabIcon(): Painter = rememberVectorPainter(Icons.Default.Pause)

@Composable
internal fun resumeFabIcon(): Painter = rememberVectorPainter(Icons.Default.PlayArrow)

@Composable
internal fun continueFabIcon(): Painter = rememberVectorPainter(Icons.Default.Replay)
