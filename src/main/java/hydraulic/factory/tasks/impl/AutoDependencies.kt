package hydraulic.factory.tasks.impl

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import java.lang.invoke.MethodHandles
import java.lang.invoke.VarHandle
import java.lang.reflect.Modifier

/** The tasks held in the fields of [task], read anew each time, as optional ones may be set to null. */
class AutoDependencies(task: BuildTask) :
    TaskDependencies(Iterable { dependencyHandles(task).mapNotNull { (_, _, handle) -> handle.get(task) as BuildTask? }.iterator() })

/**
 * One entry per field of [task] holding a [BuildTask]: the class of the task held, whether the field is an optional
 * dependency (not final) and a handle to it. The task's own wrapped delegate, which shares its name, isn't a dependency.
 */
fun dependencyHandles(task: BuildTask): List<Triple<Class<*>, Boolean, VarHandle>> =
    generateSequence<Class<*>>(task.javaClass) { it.superclass }
        .flatMap { cls -> cls.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.name.startsWith("$\$delegate") && BuildTask::class.java.isAssignableFrom(it.type) }
        .mapNotNull { field ->
            val handle = MethodHandles.privateLookupIn(field.declaringClass, MethodHandles.lookup()).unreflectVarHandle(field)
            // Fields are walked up the whole superclass chain, and privateLookupIn must have
            // access to each declaring class. A field holding a task with the same cliName is
            // skipped. An unset field is still listed, under its declared type.
            val held = handle.get(task) as BuildTask?
            if (held != null && held.cliName == task.cliName) null
            else Triple(held?.javaClass ?: field.type, !Modifier.isFinal(field.modifiers), handle)
        }.toList()
