/*
 * Supplies the Random held in its ThreadLocalHolder field whenever getRandom is called.
 */
package app.util.random;

import java.util.Random;

public final class DefaultRandom extends RandomProvider {

    // One java.util.Random per thread
    private final ThreadLocalHolder implStorage = new ThreadLocalHolder();

    @Override
    public Random getRandom() {
        return implStorage.get();
    }
}
