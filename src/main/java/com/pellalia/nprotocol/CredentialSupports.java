/*
 * Reads one support byte into six credential flags by turning it into an 8-character bit string
 * and testing characters from the right end.
 */
package com.pellalia.nprotocol;

/**
 * 자격증명들의 지원 비트
 * 0b00////// 은 사용하지 않음..
 *
 */
public class CredentialSupports {

    public boolean pincode;
    public boolean card;
    public boolean finger;
    public boolean face;
    public boolean iButton;
    public boolean iris;


    public CredentialSupports(String data){
        String binaryString = CommonUtils.getBinaryForStringData(data, 8);
        // Pre-decrementing from 7 reads characters 7 down to 2 in the order pincode, card, finger,
        // iButton, face, iris; characters 0 and 1 are never read. For the bit string 00001111,
        // pincode, card, finger and iButton are true and face and iris false.
        int index = 7;
        this.pincode = binaryString.charAt(index) == '1' ? true : false;
        this.card = binaryString.charAt(--index) == '1' ? true : false;
        this.finger = binaryString.charAt(--index) == '1' ? true : false;
        this.iButton = binaryString.charAt(--index) == '1' ? true : false;
        this.face = binaryString.charAt(--index) == '1' ? true : false;
        this.iris = binaryString.charAt(--index) == '1' ? true : false;
    }

    public String toString(){
        return "CredentialSupports [pincode="+this.pincode+", card="+
                this.card+", finger="+this.finger+", face="+
                this.face+", iButton="+this.iButton+", iris="+this.iris+"]";
    }
}
