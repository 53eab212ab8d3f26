// Stand-in for the maker's separately published types library (dev.hydraulic.types), which can't be had:
// only the members that factory calls.
package dev.hydraulic.types.machines

/** An operating system, CPU and, where it matters, C library, written `os.cpu[.libc]`. */
data class Machine(val os: OperatingSystems, val cpu: String, val libc: String?) {
    override fun toString() = listOfNotNull(os.id, cpu, libc).joinToString(".")

    companion object {
        private val cpus = mapOf("amd64" to "amd64", "x86_64" to "amd64", "x64" to "amd64", "aarch64" to "aarch64", "arm64" to "aarch64")
        private val libcs = mapOf("glibc" to "glibc", "gnu" to "glibc", "musl" to "musl")

        /** Parses `os.cpu[.libc]`, lowercase; a Linux machine without a libc uses glibc. */
        @JvmStatic
        fun parse(s: String): Machine {
            val parts = s.split('.')
            require(parts.size in 2..3) { "'$s' isn't a machine: expected os.cpu[.libc]" }
            val os = OperatingSystems.values().firstOrNull { parts[0] in it.aliases } ?: throw IllegalArgumentException("Unknown operating system in '$s'")
            val cpu = cpus[parts[1]] ?: throw IllegalArgumentException("Unknown CPU in '$s'")
            val libc = parts.getOrNull(2)?.let { libcs[it] ?: throw IllegalArgumentException("Unknown C library in '$s'") }
            return Machine(os, cpu, libc ?: if (os == OperatingSystems.linux) "glibc" else null)
        }
    }
}
