package unnamed

/**
 * One-step coroutine. It runs one call through nx0.L and writes the converted result back into
 * result.f.
 */
class AnimateSizeCoroutine(
    @JvmField val owner: y52,
    @JvmField val result: qz1,
    @JvmField val velocity: Long,
    completion: ex?
) : zj2(2, completion), mm0 {

    @JvmField
    var savedOwner: y52? = null

    @JvmField
    var savedResult: qz1? = null

    @JvmField
    var savedValue: Long = 0L

    @JvmField
    var resumed: Boolean = false

    @JvmField
    var scope: Any? = null

    override fun f(o: Any?, o1: Any?): Any? {
        val w = o as w52?
        return (s(o1 as ex?, w) as AnimateSizeCoroutine).u(tv2.a)
    }

    override fun s(ex1: ex?, n: Any?): ex {
        val p = result
        val q = velocity
        val v = AnimateSizeCoroutine(owner, p, q, ex1)
        v.scope = n
        return v
    }

    override fun u(o: Any?): Any? {
        var outcome = o
        val m = resumed
        val jl = jl1.Horizontal
        val l: Long
        val k: qz1
        val j: y52
        val n: y52
        if (m) {
            if (!m) {
                df.q("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            l = savedValue
            k = savedResult!!
            j = savedOwner!!
            n = scope as y52
            f12.A(outcome)
        } else {
            f12.A(outcome)
            val n1 = scope as w52?
            j = owner
            val u = u52(j, n1)
            val c = j.c
            k = result
            l = k.f
            val d = j.d
            val q = velocity
            // Only the component along the owner's orientation is animated
            val e = j.e(if (d == jl) kx2.b(q) else kx2.c(q))
            // State is saved before nx0.L so that a resumption can restore j, k and l without
            // redoing this setup.
            scope = j
            savedOwner = j
            savedResult = k
            savedValue = l
            resumed = true
            outcome = nx0.L(c.b, a00(e, c, u, null), this)
            val wx1 = wx.COROUTINE_SUSPENDED
            if (outcome === wx1) {
                return wx1
            }
            n = j
        }
        // outcome is the number produced by the suspended call, converted here through n.e.
        val e = n.e((outcome as Number).toFloat())
        // The new value goes in the first float of kx2.a when j.d is Horizontal, and in the second
        // otherwise. l is result.f as read before the call.
        k.f = if (j.d == jl) kx2.a(l, e, 0.0f, 2) else kx2.a(l, 0.0f, e, 1)
        return tv2.a
    }
}
