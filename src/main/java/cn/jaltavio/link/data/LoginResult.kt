/*
 * Login outcome: either a Session on success or an error message.
 */
package cn.jaltavio.link.data

sealed interface LoginResult {
    data class Ok(val session: Session) : LoginResult
    data class Error(val message: String) : LoginResult
}
