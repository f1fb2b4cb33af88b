/*
 * Attaches one exception to another as suppressed by calling Throwable.addSuppressed through
 * reflection, and does nothing when the runtime lacks that method. The reflective lookup runs
 * once, when ThrowableMethods is first touched. Anything thrown during the call, including
 * reflection errors, escapes unchanged and undeclared through sneakyThrow. createStrategy hands
 * out a new c7.b_2 on each call.
 */
package app.util;

import a7.i_2;

import java.lang.reflect.Method;

public class SuppressionStrategy
{
  /**
   * Looks up Throwable's suppression methods by reflection; either stays null
   * where the runtime does not provide it.
   */
  private static final class ThrowableMethods
  {
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;
    public static final ThrowableMethods instance = new ThrowableMethods();

    static
    {
      // getMethods returns only public methods, including inherited ones, and this array is
      // scanned by both searches below.
      Method[] throwableMethods = Throwable.class.getMethods();
      i_2.d(throwableMethods, "throwableMethods");
      Method addSuppressed = null;
      for (Method method : throwableMethods)
      {
        if (i_2.a(method.getName(), "addSuppressed"))
        {
          Class<?>[] parameterTypes = method.getParameterTypes();
          i_2.d(parameterTypes, "it.parameterTypes");
          // Among methods named addSuppressed, only one whose parameter-type check equals
          // Throwable is kept; the search stops at the first match.
          if (i_2.a(p6.a_2.h(parameterTypes), Throwable.class))
          {
            addSuppressed = method;
            break;
          }
        }
      }
      addSuppressedMethod = addSuppressed;
      Method getSuppressed = null;
      for (Method method : throwableMethods)
      {
        // Takes the first method with this name without checking its parameters.
        if (i_2.a(method.getName(), "getSuppressed"))
        {
          getSuppressed = method;
          break;
        }
      }
      getSuppressedMethod = getSuppressed;
    }
  }

  public void addSuppressed(Throwable cause, Throwable exception)
  {
    try
    {
      i_2.e(cause, "cause");
      i_2.e(exception, "exception");
      Method addSuppressedMethod = ThrowableMethods.addSuppressedMethod;
      if (addSuppressedMethod != null)
      {
        // Reflection wraps an exception thrown by addSuppressed in InvocationTargetException, and
        // it is that wrapper the catch below rethrows.
        addSuppressedMethod.invoke(cause, exception);
      }
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  public c7.c_2 createStrategy()
  {
    c7.b_2 random = new c7.b_2();
    return random;
  }

  // rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The erased cast lets any checked throwable pass undeclared; the RuntimeException return type
    // exists only so callers can write throw sneakyThrow(x), and the method never returns
    // normally.
    throw (T) thrown;
  }
}
