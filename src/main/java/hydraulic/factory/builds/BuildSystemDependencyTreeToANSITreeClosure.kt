/*
 * Rewrites every tree node marked unavailable so that it shows the task's display name and reason
 * behind a dimmed cross and has no children. It also counts each distinct unavailable task in a
 * shared counter, telling tasks apart by identity rather than equality.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

internal class BuildSystemDependencyTreeToANSITreeClosure(
  private val unavailableDedupe: IdentityHashMap<BuildTask, Unit>,
  private val numUnavailable: AtomicReference<Int?>
) : (ASCIITreeNode) -> Unit {
  override fun invoke(node: ASCIITreeNode) {
    val unavailability = node.unavailability ?: return

    val buildNode = node.taskNode.content

    val task = buildNode.task
    node.text = "${task.displayName}  [${unavailability.reason}]"

    node.dim("✘ ")

    node.children = emptyList()
    // Each unavailable task is counted once, even if it appears several times in the tree.
    if (!unavailableDedupe.containsKey(task)) {
      unavailableDedupe[task] = Unit
      // The counter must already hold a number before traversal, because a null value throws here.
      numUnavailable.set(numUnavailable.get()!! + 1)
    }
  }
}
