/*
 * A Random with a fixed seed; equal seeds give identical sequences.
 */
package unnamed;

import java.util.Random;

/**
 * The service's pseudo-random source, seeded with the service's start time so each instance draws
 * its own sequence (NeutronMPService.generateRandomPair draws from it with nextInt).
 */
public class RandomGenerator extends Random {

	public RandomGenerator(long seed) {
		super(seed);
	}
}
