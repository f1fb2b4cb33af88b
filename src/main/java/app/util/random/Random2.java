/*
 * Declares an abstract int source whose shared default instance is fetched once from
 * PlatformSupport at class initialization. The nested Default forwards each nextInt call to it.
 */
package app.util.random;

import platform.PlatformSupport;

import java.io.Serializable;

public abstract class Random2 {

    /**
     * Building Default before defaultInstance is assigned does no harm, because Default reads the
     * instance only when nextInt runs.
     */
    public static final Default DEFAULT = new Default();

    private static final Random2 defaultInstance = PlatformSupport.instance.defaultRandom();

    public static final Random2 getDefaultInstance() {
        return Random2.defaultInstance;
    }

    public abstract int nextInt();

    // Delegates to the platform default instance
    public static final class Default extends Random2 implements Serializable {
        private Default() {}

        @Override
        public int nextInt() {
            return Random2.getDefaultInstance().nextInt();
        }
    }

}
