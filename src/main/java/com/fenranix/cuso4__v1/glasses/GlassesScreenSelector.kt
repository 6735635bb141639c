/*
 * Pure selection with no state: callers pass the manual screen on each call, so passing null hands
 * control back to the connection state.
 */
package com.fenranix.cuso4__v1.glasses

/**
 * 当前应该显示哪屏。
 *
 * 默认跟随连接（断开 → NoDevice，连接 → Status）；有手动屏时用手动屏。
 */
object GlassesScreenSelector {

    fun auto(facts: GlassesFacts): GlassesScreen =
        if (facts.connected) GlassesScreen.Status else GlassesScreen.NoDevice

    /** 有手动屏用手动屏，否则跟随。 */
    fun current(manual: GlassesScreen?, facts: GlassesFacts): GlassesScreen =
        manual ?: auto(facts)
}
