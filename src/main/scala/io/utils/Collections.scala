package io.utils

object Collections {

  extension [A](xs: Iterable[A]) {

    /**
     * Sum of f over the elements, e.g. the total readable bytes of some buffers.
     */
    def sumBy[N](f: A => N)(using num: Numeric[N]): N = xs.foldLeft(num.zero)((acc, x) => num.plus(acc, f(x)))
  }
}
