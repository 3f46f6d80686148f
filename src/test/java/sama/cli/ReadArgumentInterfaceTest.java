/*
 * Checks that ReadUtilities, reading the values after the option at index 1, takes a leading minus
 * as part of a number rather than as the start of the next option.
 */
package sama.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sama.cli.ReadArgumentInterface.ReadUtilities;
import sama.cli.ReadArgumentInterface.ReturnedSet;

/** The values after an option, read up to the next option. */
public class ReadArgumentInterfaceTest {

	@Test
	public void negativeNumbersAreValuesNotOptions() {
		// "-5" is read as one value, so one argument is used and "-out" stays for the next option.
		ReturnedSet ints = ReadUtilities.processIntAgrs(1, new String[] { "-shift", "-5", "-out", "dir" }, 10, -10);
		assertEquals(1, ints.getNoArgsUsed());
		assertArrayEquals(new int[] { -5 }, (int[]) ints.getValue());
		// A comma-separated list is still one argument, giving the values 3 and -5.
		ints = ReadUtilities.processIntAgrs(1, new String[] { "-shift", "3,-5", "-out", "dir" }, 10, -10);
		assertEquals(1, ints.getNoArgsUsed());
		assertArrayEquals(new int[] { 3, -5 }, (int[]) ints.getValue());
		// Doubles follow the same rule: "-0.5,2" is one argument with two values.
		ReturnedSet doubles = ReadUtilities.processDoubleArgs(1, new String[] { "-shift", "-0.5,2", "file" }, 10, -10);
		assertEquals(1, doubles.getNoArgsUsed());
		assertArrayEquals(new double[] { -0.5, 2 }, (double[]) doubles.getValue(), 0);
	}
}
