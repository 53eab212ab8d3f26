package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

/** A task in the dependency tree. */
class BuildNode(val task: BuildTask)

class TaskNode(val content: BuildNode, val children: List<TaskNode>)

/** A line of a rendered dependency tree, with the lines below it. */
class ASCIITreeNode(val taskNode: TaskNode) {
    var text: String = taskNode.content.task.displayName
    /**
     * Children are built eagerly, and a task shared by several parents appears once per path.
     */
    var children: List<ASCIITreeNode> = taskNode.children.map(::ASCIITreeNode)

    val unavailability: BuildTask.Unavailable? get() = taskNode.content.task.unavailability

    /** Puts [prefix] before the text and dims the line on a terminal. */
    fun dim(prefix: String) {
        // ANSI dim and reset codes are used only with a console; otherwise the line gets just the
        // prefix.
        text = if (System.console() != null) "\u001b[2m$prefix$text\u001b[0m" else prefix + text
    }

    /** Applies [transform] to this node, then to the children it leaves. */
    fun transform(transform: (ASCIITreeNode) -> Unit) {
        transform(this)
        // Children are read after the transform runs, so a transform that clears them stops the
        // descent.
        children.forEach { it.transform(transform) }
    }

    /**
     * Each level is indented two more spaces.
     */
    fun render(indent: String = ""): String = "$indent$text\n" + children.joinToString("") { it.render("$indent  ") }
}
