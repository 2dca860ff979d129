package com.fenrolia.appstore

import androidx.compose.ui.graphics.Color

// Theme palette.
private val BG = Color(0xFF0A0A0A)
private val BG2 = Color(0xFF111111)
private val CARD = Color(0xFF161616)
private val CARD2 = Color(0xFF1E1E1E)
private val CYAN = Color(0xFF00D4FF)
private val GREEN = Color(0xFF00FF88)
private val TXT = Color.White
private val TXT2 = Color(0xFF9AA0A6)
