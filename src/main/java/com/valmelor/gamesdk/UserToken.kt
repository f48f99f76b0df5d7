/*
 * Login result that the SDK stores as its token and passes to the game's listener.
 */
package com.valmelor.gamesdk

data class UserToken(
    val userId: String,
    val sessionId: String,
    val username: String,
    val isRealnameAuth: Boolean = false,
    val age: Int = 0
)
