package com.pellalia.nprotocol;

/**
 * Three int values: the operands, or the operators, of the cipher's three steps.
 */
public class IntTriple {

	public int first;
	public int second;
	public int third;
	
	/**
	 * The three values are stored in the order given: n1 first, n3 third.
	 */
	public IntTriple(int n1,int n2,int n3) {
		first = n1;
		second = n2;
		third = n3;
	}

}
