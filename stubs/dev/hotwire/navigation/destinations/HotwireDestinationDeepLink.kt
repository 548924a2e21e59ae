// Stand-in for Hotwire Native's destination annotation: the deep-link URI a destination is registered under.
package dev.hotwire.navigation.destinations

annotation class HotwireDestinationDeepLink(val uri: String)
