/*
 * Holds one login attempt's authorize URL, PKCE verifier and state.
 */
package cn.jaltavio.link.auth

data class SsoRequest(val url: String, val verifier: String, val state: String)
