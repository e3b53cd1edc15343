package unnamed

internal suspend fun fp2.startUp() {
    y()
}

internal suspend fun fp2.collectDistinctChanges() {
    val flow = wz1.z(ni(this, 5))
    val comparison = zo2.m
    val selector = x3.n
    kl1.A(x3.u(flow, selector, comparison), 1).b(ap2(this, 0))
}

/**
 * Same shape as collectDistinctChanges, with ni(this, 4) as source and ap2(this, 1) as collector.
 */
internal suspend fun fp2.cacheProtect() {
    x3.u(wz1.z(ni(this, 4)), l62(18), x3.o)
        .b(ap2(this, 1))
}
