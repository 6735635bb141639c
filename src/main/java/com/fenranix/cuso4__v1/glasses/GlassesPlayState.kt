/*
 * Four fixed playback states, with UNKNOWN kept distinct from IDLE.
 */
package com.fenranix.cuso4__v1.glasses

enum class GlassesPlayState { UNKNOWN, IDLE, PLAYING, PAUSED }
