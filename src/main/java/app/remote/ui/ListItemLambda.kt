package app.remote.ui

import kotlin.jvm.internal.Lambda

class ListItemLambda(val caseIndex: Int, val items: ArrayList<*>) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        return when (caseIndex) {
            0, 1 -> {
                (arg as Number).toInt().let { items[it] }
                null
            }
            2 -> {
                val scope = arg as Y0.Q_2
                val n = items.size
                // Each element is cast to Y0.S_2, so any other type throws ClassCastException. An
                // empty list makes no calls.
                for (i in 0 until n) Y0.Q_2.d(scope, items[i] as Y0.S_2, 0, 0)
                Unit
            }
            3 -> {
                val scope = arg as Y0.Q_2
                // Same as case 2, but each item goes to g instead of d.
                items.forEach { it -> Y0.Q_2.g(scope, it as Y0.S_2, 0, 0) }
                Unit
            }
            4, 6 -> {
                val scope = arg as Y0.Q_2
                items.forEach { it -> Y0.Q_2.f(scope, it as Y0.S_2, 0, 0) }
                Unit
            }
            5 -> {
                val scope = arg as Y0.Q_2
                items.forEach { Y0.Q_2.d(scope, it as Y0.S_2, 0, 0) }
                Unit
            }
            else -> {
                val scope = arg as Y0.Q_2
                // lastIndex is −1 for an empty list, so the loop is skipped.
                val lastIndex = items.lastIndex
                if (lastIndex >= 0) {
                    for (i in 0 until lastIndex + 1) {
                        val item = items[i] as Y0.S_2
                        Y0.Q_2.f(scope, item, 0, 0)
                        if (i == lastIndex) break
                    }
                }
                Unit
            }
        }
    }
}
