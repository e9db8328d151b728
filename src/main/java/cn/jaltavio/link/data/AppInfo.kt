/*
 * Immutable record describing one app entry; host defaults to empty.
 */
package cn.jaltavio.link.data

data class AppInfo(val id: String, val name: String, val url: String, val desc: String, val password: String?, val host: String = "")
