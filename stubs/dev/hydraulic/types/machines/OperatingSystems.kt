// Stand-in for the maker's separately published types library (dev.hydraulic.types), which can't be had:
// only the members that factory calls.
package dev.hydraulic.types.machines

@Suppress("EnumEntryName")
enum class OperatingSystems(val id: String, vararg val aliases: String) {
    macOS("mac", "mac", "macos", "darwin"),
    linux("linux", "linux"),
    windows("windows", "windows")
}
