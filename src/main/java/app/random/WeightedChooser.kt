package app.random

import random.RandomSource

/**
 * Picks one of several values with a chance proportional to its weight. The weights need not
 * sum to 1: (0.5, 0.2, 0.2) gives the first value 5 times in 9.
 */
class WeightedChooser<T>(entries: Array<out Pair<Float, T>>) {
    private val values: List<T> = entries.map { it.second }
    private val cumulative: FloatArray
    private val total: Float

    init {
        require(entries.isNotEmpty()) { "no entries to choose from" }
        var sum = 0f
        cumulative = FloatArray(entries.size) { i ->
            val weight = entries[i].first
            require(weight >= 0f) { "negative weight $weight" }
            sum += weight
            sum
        }
        total = sum
        require(total > 0f) { "the weights sum to zero" }
    }

    constructor(first: Pair<Float, T>, vararg rest: Pair<Float, T>) : this(arrayOf(first, *rest))

    /** One of the values, drawn by weight. */
    fun pick(): T {
        val r = RandomSource.Default.nextFloat() * total
        for (i in cumulative.indices) {
            if (r < cumulative[i]) return values[i]
        }
        // r can only reach the total through rounding; the last value with a weight takes it.
        return values[cumulative.indices.last { i -> i == 0 || cumulative[i] > cumulative[i - 1] }]
    }
}
