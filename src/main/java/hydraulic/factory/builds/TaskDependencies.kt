package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

/** The tasks that a task needs built before it. */
open class TaskDependencies(tasks: Iterable<BuildTask>) : Iterable<BuildTask> by tasks
