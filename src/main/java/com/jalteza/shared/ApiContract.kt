/*
 * Collects the server endpoint paths the client calls, each built at compile time by joining
 * API_PREFIX to its route, so changing the prefix moves every endpoint together.
 */
package com.jalteza.shared

object ApiContract {
    /**
     * Starts with a slash and holds no host, so every constant here is a path only.
     */
    const val API_PREFIX = "/api/v1"
    const val LOGIN = "$API_PREFIX/auth/login"
    const val REFRESH = "$API_PREFIX/auth/refresh"
    const val LOGOUT = "$API_PREFIX/auth/logout"
    /**
     * ME, PROFILE, PASSWORD and PRIVACY all share the users/me route.
     */
    const val ME = "$API_PREFIX/users/me"
    const val PROFILE = "$API_PREFIX/users/me/profile"
    const val PASSWORD = "$API_PREFIX/users/me/password"
    const val PRIVACY = "$API_PREFIX/users/me/privacy/authorization"
    const val CONFIG = "$API_PREFIX/config"
    const val CONTENT_MANIFEST = "$API_PREFIX/content/manifest"
    const val CURRICULUM = "$API_PREFIX/curriculum/tree"
    const val TODAY_PLAN = "$API_PREFIX/learning/plan/today"
    const val START_PLAN = "$API_PREFIX/learning/plan/start"
    const val SYNC = "$API_PREFIX/learning/sync"
    const val AI_HINT = "$API_PREFIX/ai/hint"
    const val AI_EXPLAIN = "$API_PREFIX/ai/explain"
    const val MASTERY = "$API_PREFIX/mastery"
    const val MISTAKES = "$API_PREFIX/learning/mistakes"
    const val TODAY_USAGE = "$API_PREFIX/learning/usage/today"
    const val WEEKLY_REPORT = "$API_PREFIX/reports/weekly"
}
