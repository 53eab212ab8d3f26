/*
 * A build task that exposes a result value of type T.
 */
package hydraulic.factory.tasks

interface BuildTaskWithResult<T> : BuildTask {
    val result: T
}
