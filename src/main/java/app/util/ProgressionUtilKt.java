/*
 * Computes the last value a stepped progression from start actually reaches without passing end,
 * in int and long versions. end is pulled back by the distance that a whole number of steps cannot
 * cover.
 */
package app.util;

public final class ProgressionUtilKt
{
  // last element reached when stepping from start towards end by step
  public static final int getProgressionLastElement(int start, int end, int step)
  {
    if (step > 0)
    {
      // Example: start 1, end 10, step 4 gives mod(10,4)=2 and mod(1,4)=1, a difference of 1, so
      // the result is 9 (1, 5, 9).
      if (start < end)
        end -= differenceModulo(end, start, step);
    }
    else
    {
      // Only a zero step gets here, because positive steps took the first branch.
      if (step >= 0)
        throw new IllegalArgumentException("Step is zero.");
      // Example: start 10, end 1, step -4 gives differenceModulo(10,1,4)=1, so the result is 2
      // (10, 6, 2). When start is already past end, end is returned unchanged.
      if (start > end)
        end += differenceModulo(start, end, -step);
    }
    return end;
  }

  public static final long getProgressionLastElementLong(long start, long end, long step)
  {
    if (step > 0L)
    {
      if (start < end)
        end -= differenceModuloLong(end, start, step);
    }
    else
    {
      if (step >= 0L)
        throw new IllegalArgumentException("Step is zero.");
      if (start > end)
        end += differenceModuloLong(start, end, -step);
    }
    return end;
  }

  // (a - b) mod c, taking each operand modulo c first
  private static final int differenceModulo(int a, int b, int c)
  {
    return mod(mod(a, c) - mod(b, c), c);
  }

  private static final long differenceModuloLong(long a, long b, long c)
  {
    return modLong(modLong(a, c) - modLong(b, c), c);
  }

  // non-negative remainder
  private static final int mod(int a, int b)
  {
    int remainder = a % b;
    // Java's % keeps the dividend's sign, so -3 % 4 gives -3, which is shifted to 1.
    return remainder < 0 ? remainder + b : remainder;
  }

  private static final long modLong(long a, long b)
  {
    long remainder = a % b;
    return remainder < 0L ? remainder + b : remainder;
  }
}
