/*
 * Pseudo-random generator over a ring of 32 ints, seeded once from java.util.Random. nextDouble
 * mixes four ring words with shift-xor steps, writes two words back and moves index one step
 * backward, giving a value in [0, 1) that nextInt scales to a bound. saveState and restoreState
 * copy the seed, index and ring to and from an int array.
 */
package com.ixlevio.hexlines;

import java.util.Random;

public class WellRandom
{
	private int seed;
	private int index;
	private int[] state;
	
	public WellRandom()
	{
		Random rand = new Random();
		seed = rand.nextInt();
		index = 0;
		state = new int[32];
		
		state[0] = seed & 0xFFFFFFFF;
		
		for (int i = 1; i < 32; i++)
		{
			// Each word is the previous one times 69069, wrapping modulo 2^32 through int
			// overflow.
			state[i] = 69069 * state[i - 1] & 0xFFFFFFFF;
		}
	}
	
	private double nextDouble()
	{
		int z0, z1, z2;
		
		// + binds tighter than &, so index + 31 & 0x1F is (index - 1) mod 32; for example, index 0
		// gives 31.
		z0 = state[index + 31 & 0x1F];
		z1 = state[index] ^ xorShiftRight(8, state[index + 3 & 0x1F]);
		z2 = xorShiftLeft(-19, state[index + 24 & 0x1F]) ^ xorShiftLeft(-14, state[index + 10 & 0x1F]);
		
		state[index] = z1 ^ z2;
		state[index + 31 & 0x1F] = xorShiftLeft(-11, z0) ^ xorShiftLeft(-7, z1) ^ xorShiftLeft(-13, z2);
		index = index + 31 & 0x1F;
		
		// Unsigned 32-bit value scaled into [0, 1)
		return (state[index] & 0xFFFFFFFFL) * 2.3283064365386963e-10;
	}
	
	/**
	 * A negative n gives a left shift by -n; for example, n = -19 shifts left by 19 bits before
	 * the xor.
	 */
	private int xorShiftLeft(int n, int y)
	{
		return y << -n ^ y;
	}
	
	private int xorShiftRight(int n, int y)
	{
		return y >>> n ^ y;
	}
	
	public int nextInt(int bound)
	{
		// Truncates toward zero, so for a positive bound the result lies in 0..bound-1; for
		// example, 0.75 * 6 gives 4.
		return (int)(nextDouble() * bound);
	}
	
	public void saveState(int[] dest)
	{
		// Uses slots 1 through 34 and leaves dest[0] alone, so dest needs at least 35 elements;
		// restoreState reads the same layout.
		dest[1] = seed;
		dest[2] = index;
		
		for (int i = 0; i < 32; i++)
		{
			dest[i + 3] = state[i];
		}
	}
	
	public void restoreState(int[] src)
	{
		seed = src[1];
		index = src[2];
		
		for (int i = 0; i < 32; i++)
		{
			state[i] = src[i + 3];
		}
	}
}
