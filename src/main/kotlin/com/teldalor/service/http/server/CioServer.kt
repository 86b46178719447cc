package com.teldalor.service.http.server

import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Starts a Ktor CIO server on [host]:[port] running [module]; throws the bind error when the port cannot be bound.
 * CIO binds in its own coroutines, which fail too: their handler only logs under [name] instead of ending the
 * program, and the error thrown is the bind error itself, not the cancellation CIO wraps it in. Built in
 * [GlobalScope]: inside another scope, the server would run as that scope's child.
 */
@OptIn(DelicateCoroutinesApi::class)
fun startCioServer(
    name: String,
    port: Int,
    host: String,
    module: Application.() -> Unit,
): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
    val errors = CoroutineExceptionHandler { _, error -> Logger.getLogger(name).log(Level.WARNING, name, error) }
    return runCatching {
        GlobalScope.embeddedServer(CIO, port = port, host = host, parentCoroutineContext = errors) { module() }.start(wait = false)
    }.getOrElse { throw generateSequence(it) { error -> error.cause }.last() }
}
