/*
 * Base for tasks whose output lives in a disk cache directory: load picks a cache mode and asks
 * the cache for the entry under cacheKey. It passes a callback that, when the cache invokes it,
 * sets missedCache and runs build with a shell rooted in the given directory. Afterwards the
 * result is read back with loadFrom, and the entry directory is exposed as pathToGet. A summary
 * hash is read from, or stored in, the directory's "summary" extended attribute. load must run
 * once, on one thread; result, summarize and missedCache throw until it has set them. Shells
 * opened during load are closed in its finally block.
 */
package hydraulic.factory.tasks.cached

import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import java.nio.file.Path
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.kotlin.Logger

@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class CachedBuildTask<T>(
  build: Build,
  final override val version: Int
) : BuildTaskWithResult<T>, Summarizable, Progress.Trackable, Gettable, DiskCacheable<T> {
  private val cache = build.cache

  private lateinit var _pathToGet: Path
  override val pathToGet: Path get() = _pathToGet

  protected open val progressReportBase: Progress?
    get() = ProgressReport(displayName)

  protected open fun summarizeDependency(dependency: Summarizable): String = dependency.summarize()
  /** Exposes summarizeDependency to the rest of the module. */
  internal fun internal_summarizeDependency(dependency: Summarizable): String = summarizeDependency(dependency)

  private var shellWorkingDir: Path? = null
  /**
   * The list is synchronized so that shells can be added from other threads. Iterating it still
   * needs the list's lock, which load takes in its finally block.
   */
  private val shells = Collections.synchronizedList(LinkedList<Shell>())

  /** Opens a shell in the current working directory; every shell opened is closed when loading ends. */
  protected fun shell(): Shell {
    // shellWorkingDir is non-null only inside load: it holds the fresh directory during build and
    // the entry directory during summary hashing.
    val shell = Shell.at(shellWorkingDir ?: throw IllegalStateException("A shell can only be obtained inside the generateTo method."))
    shell.trackProgressWith(progressTracker)
    shells.add(shell)
    return shell
  }

  var missedCache: Boolean = false
    get() {
      check(hasRun)
      return field
    }
    private set

  /**
   * CACHING
   */

  protected open val desiredCacheMode: CacheMode
    get() = CacheMode.IMMUTABLE

  /**
   * The rerun flag is true only when this task is itself loading in RERUN mode. actualCacheMode is
   * lateinit, so calling this before load has set it throws.
   */
  protected fun get(cacheKey: String, block: (Path) -> Unit) = cache.get(cacheKey, actualCacheMode == CacheMode.RERUN) { block(it) }

  protected fun edit(cacheKey: String, block: (Path) -> Unit)  = cache.edit(cacheKey, actualCacheMode == CacheMode.RERUN) { block(it) }

  @Synchronized
  override fun summarize(): String {
    checkNotNull(summaryHash) { "${this::class.java.name}.summarize() called before the task was built." }
    return summaryHash!!
  }

  /**
   * INTERNAL
   */

  var progressTracker: Progress.Consumer = IgnoreProgress
    private set
  override fun trackProgressWith(consumer: Progress.Consumer): Progress.Trackable {
    this.progressTracker = consumer
    return this
  }

  private var hasRun: Boolean = false

  private val loadedBy = AtomicReference<Thread?>(null)

  private var resultValue: T? = null
  override val result: T
    get() = resultValue
      ?: throw IllegalStateException(this::class.java.simpleName + " is being accessed before it's been built.")

  private lateinit var actualCacheMode: CacheMode
  private var summaryHash: String? = null

  internal fun load(cacheKey: String, rerun: Boolean) {
    // A version below 1 fails here, before the thread check or any cache access.
    check(version >= 1)
    try {
      check(!hasRun)
      // Claims loadedBy for the current thread, and the finally block releases it. A concurrent
      // load of the same task therefore fails here.
      threadSafetyCheck()
      // The rerun flag overrides the task's preference: with desiredCacheMode MUTABLE and rerun
      // true, the mode is RERUN, which calls cache.get with true.
      actualCacheMode = if (rerun) CacheMode.RERUN else desiredCacheMode
      Logger.info(cacheKey)
      val workingDir = {dir: Path ->
        missedCache = true
        shellWorkingDir = dir
        build(shell())
      }
      // MUTABLE goes through cache.edit and the other two modes through cache.get. Only RERUN
      // passes true.
      val entry = when (actualCacheMode) {
        CacheMode.MUTABLE ->   cache.edit(cacheKey, false) { workingDir(it) }
        CacheMode.IMMUTABLE -> cache.get(cacheKey, false) { workingDir(it) }
        CacheMode.RERUN ->     cache.get(cacheKey, true) { workingDir(it) }
      }
      // Points shell() at the entry directory, so the summary shell below runs there whether or
      // not build ran.
      shellWorkingDir = entry.directory
      resultValue = loadFrom(entry.directory)
      _pathToGet = entry.directory
      // If the "summary" xattr is absent, the value from hash(entry.directory, "fingerprint") is
      // written back to it, and later loads read the stored value.
      summaryHash = shell().run {
        xattr(entry.directory, "summary")
          ?: hash(entry.directory, "fingerprint").also { xattr(entry.directory, "summary", it) }
      }
      // Clearing this makes any later shell() call throw.
      shellWorkingDir = null
      hasRun = true
    } finally {
      // Runs even when build or loading fails, closing every shell opened by build and by the
      // summary step.
      synchronized(shells) { shells.forEach { it.close() } }
      loadedBy.set(null)
    }
  }

  enum class CacheMode {IMMUTABLE, RERUN, MUTABLE}
  private fun threadSafetyCheck() {
    val prev = loadedBy.getAndSet(Thread.currentThread())
    check(prev == null) { "Task loaded by more than one thread: current=${Thread.currentThread()}, prev=$prev" }
  }
}
