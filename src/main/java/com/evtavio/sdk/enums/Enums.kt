/*
 * Enumerations shared across the SDK; the code of LanguageType is sent as the lang query
 * parameter.
 */
package com.evtavio.sdk.enums

enum class PauseAdEnum { AppInBackground, PauseMethodCalled, PhoneVolumeLowered }

enum class Placement { SKIPPABLE, REWARDED }

enum class BannerSize { LEADERBOARD, RECTANGLE }

enum class LanguageType(val code: String) { ENGLISH("en"), GERMAN("de"), FRENCH("fr") }

enum class AdPlaybackResult { STOPPED, RESUMED, COMPLETED, SKIPPED }

enum class AdRequestResult { FAILED }
