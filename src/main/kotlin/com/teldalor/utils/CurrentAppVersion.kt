package com.teldalor.utils

/**
 * The app's version: the jar manifest's when packaged, else the project version of pom.xml.
 */
fun currentAppVersion(): String =
    object {}.javaClass.`package`?.implementationVersion ?: "1.0.0"
