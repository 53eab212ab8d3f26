package hydraulic.factory.config.tasks

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class ExecTaskRunExpandArgGroupTokenInlinedReadClosure2 : TypeHolder<Map<String, List<String>>, Type>()
