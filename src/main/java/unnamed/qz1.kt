package unnamed

/** kotlin's Ref.LongRef: f is the element. */
class qz1(@JvmField var f: Long = 0L)
