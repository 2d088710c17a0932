// Stand-in for sgui's ClickType: only the plain left click the stand-in screen produces.
package eu.pb4.sgui.api

enum class ClickType { MOUSE_LEFT }
