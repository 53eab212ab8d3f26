/*
 * Subclass that fixes List<String> as the TypeHolder type argument, so reflection can read it.
 */
package hydraulic.factory.config.tasks

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class ExecTaskRunArgGroupListType : TypeHolder<List<String>, Type>()
