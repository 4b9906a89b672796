/*
 * Gives random ints from one shared Random; bound must be positive or nextInt throws.
 */
package app.ads;

import java.util.Random;

public class RandomUtil {

    private static final Random RANDOM = new Random();

    /**
     * @return 0..bound-1
     */
    public static int nextInt(int bound) {
        return RANDOM.nextInt(bound);
    }
}
