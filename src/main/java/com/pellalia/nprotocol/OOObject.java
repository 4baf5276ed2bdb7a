package com.pellalia.nprotocol;

/**
 * Holds three int values.
 */
public class OOObject {

	public int ooOne;
	public int ooTwo;
	public int ooThree;
	
	public OOObject(int n1,int n2,int n3) {
		ooOne = n1;
		ooTwo = n2;
		ooThree = n3;
	}

}
