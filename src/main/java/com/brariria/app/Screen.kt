/*
 * A closed set of app screens; only Scan carries data, a Role.
 */
package com.brariria.app

import com.brariria.link.Role

sealed interface Screen {
    data object Home : Screen
    data class Scan(val role: Role) : Screen
    data object Host : Screen
    data object Join : Screen
}
