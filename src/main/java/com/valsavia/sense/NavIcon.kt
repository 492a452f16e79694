/*
 * Names the three bottom nav items that refreshNavIcons can highlight.
 */
package com.valsavia.sense

enum class NavIcon {
    HOME,
    LIBRARY,
    PROFILE,
}
