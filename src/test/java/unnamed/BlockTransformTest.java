/*
 * Uses reflection to check that BitsliceCipher and BitsliceTransform each advance a shared zzby
 * state by one round per transform call. It seeds every long instance field, runs two transforms
 * over the same object and snapshots the fields after each call. It then compares the changes, and
 * replays one call on a copy of the start state to show the result depends only on that state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.internal.zzby;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BiFunction;

import org.junit.Test;

public class BlockTransformTest {
    /**
     * Only non-static long fields are kept. Snapshot and restore both index this same array, so
     * position i always names the same field.
     */
    private static final Field[] FIELDS = Arrays.stream(zzby.class.getDeclaredFields())
            .filter(f -> f.getType() == long.class && !Modifier.isStatic(f.getModifiers()))
            .toArray(Field[]::new);

    @Test
    public void eachCallRunsOneRoundOverTheSharedState() throws Exception {
        checkRounds(BitsliceCipher::new);
        checkRounds(BitsliceTransform::new);
    }

    private static void checkRounds(BiFunction<zzby, BlockParams, BlockTransform> build) throws Exception {
        zzby shared = new zzby();
        // The fixed seed gives the same start state on every run.
        Random random = new Random(7);
        for (Field field : FIELDS) {
            field.setLong(shared, random.nextLong());
        }
        long[] start = snapshot(shared);
        // Both transforms wrap the same object, so the second starts from the state the first
        // leaves.
        BlockTransform first = build.apply(shared, new BlockParams());
        BlockTransform second = build.apply(shared, new BlockParams());

        first.transform(null, null);
        long[] once = snapshot(shared);
        second.transform(null, null);
        long[] twice = snapshot(shared);
        assertFalse(Arrays.equals(start, once));
        assertFalse(Arrays.equals(once, twice));
        // XOR of before and after gives the bits each call flipped. Different masks show the
        // second call did not just repeat the first change.
        assertFalse(Arrays.equals(xor(start, once), xor(once, twice)));

        // A new object set to the start values must reach the same state after one call, so the
        // round depends on the field values alone.
        zzby fresh = new zzby();
        for (int i = 0; i < FIELDS.length; i++) {
            FIELDS[i].setLong(fresh, start[i]);
        }
        build.apply(fresh, new BlockParams()).transform(null, null);
        assertArrayEquals(once, snapshot(fresh));
    }

    private static long[] snapshot(zzby state) throws IllegalAccessException {
        long[] values = new long[FIELDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = FIELDS[i].getLong(state);
        }
        return values;
    }

    /**
     * Expects both arrays to be the same length.
     */
    private static long[] xor(long[] a, long[] b) {
        long[] result = new long[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] ^ b[i];
        }
        return result;
    }
}
