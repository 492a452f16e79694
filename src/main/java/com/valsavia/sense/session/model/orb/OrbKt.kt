@file:JvmName("OrbKt")

package com.valsavia.sense.session.model.orb

// Number of ticks the touch size animation takes.
const val SIZE_DURATION = 180
