/*
 * Bridges blocking callers and IntelliJ coroutine dispatchers. The non-suspending helpers block
 * the calling thread until work run on IO, on the EDT or under a modal progress finishes, then
 * return its result. execOnIO moves work to IO only when a registry flag is set, and otherwise
 * runs it inline. withProcessHandleDestroy ties a process handler's lifetime to the calling
 * coroutine. A watcher started before the handler destroys the process on cancellation, and the
 * handler is created in a non-cancellable section so it is stored before any cancellation is acted
 * on.
 */
@file:JvmName("CidrCoroutineHelper")

package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.progress.blockingContextScope
import com.intellij.openapi.progress.blockingContextToIndicator
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.awaitCancellationAndInvoke
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Runs [block] as a [blockingContextScope] on the IO dispatcher.
 * Maps the [blockingContext] indicator (if any) to a [ProgressIndicator] in context.
 *
 * @see blockingContext
 * @see blockingContextToIndicator
 */
fun <T> runWithContextPropagationAndIndicator(block: () -> T): T {
  return runBlockingCancellable {
    withContext(Dispatchers.IO) {  
      blockingContextScope { 
        blockingContextToIndicator(block)
      }
    }
  }
}

@Throws(ExecutionException::class)
fun <T> runComputableWithModalProgressBlocking(
  project: Project,
  @Suppress("UnstableApiUsage") @Nls(capitalization = Nls.Capitalization.Sentence) title: String,
  computable: ThrowableComputable<T, ExecutionException>,
): T {
  return runWithModalProgressBlocking(project, title) {
    // blockingContext gives the blocking computable the modal coroutine's context, so cancelling
    // the progress reaches it.
    blockingContext {
      computable.compute()
    }
  }
}

fun <T> runOnEDT(computable: ThrowableComputable<T, ExecutionException>): T {
  return runBlockingCancellable {
    withContext(Dispatchers.EDT) {
      computable.compute()
    }
  }
}

fun <T> execOnIO(block: () -> T): T =
  if (Registry.`is`("cidr.run.processes.on.io")) {
    runBlockingCancellable {
      withContext(Dispatchers.IO) { block() }
    }
  }
  else {
    block()
  }

suspend fun <T, @Suppress("UnstableApiUsage") Handler : ProcessHandler> withProcessHandleDestroy(
  processHandlerSupplier: () -> Handler,
  block: suspend CoroutineScope.(Handler) -> T,
): T = coroutineScope {
  val handlerReference = AtomicReference<Handler>()

  // UNDISPATCHED makes the watcher suspend immediately, before the handler exists. On cancellation
  // it destroys whatever handler is stored, or nothing if none is stored yet.
  val processDestroyer = launch(start = CoroutineStart.UNDISPATCHED) {
    awaitCancellationAndInvoke {
      handlerReference.get()?.destroyProcess()
    }
  }

  // the handler is created in the non-cancellable section, so only its creation should happen inside
  checkCanceled()
  Cancellation.computeInNonCancelableSection<Unit, Throwable> {
    val started = processHandlerSupplier()
    handlerReference.set(started).also {
      // If cancellation came while the supplier ran, the watcher may already have fired on an
      // empty reference, so the new process is destroyed here.
      if (processDestroyer.isCancelled) {
        started.destroyProcess()
      }
    }
  }

  try {
    block(handlerReference.get())
  }
  finally {
    // Cancelling the watcher runs its destroy action, so the process is destroyed once block ends
    // either way. Without this call, coroutineScope would never complete.
    processDestroyer.cancel()
  }
}
