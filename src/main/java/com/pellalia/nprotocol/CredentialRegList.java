/*
 * Decodes a credential registration list: the first byte selects the credential type, the second
 * is the registration count, and the rest goes with that count to
 * CommonUtils.getBinaryForStringData to form the slot bit string.
 */
package com.pellalia.nprotocol;

public class CredentialRegList {

    public NProtocolEnums.CredentialsType credentialType;
    public HexInt regCount;
    public String regSlots;

    public String data;

    public CredentialRegList(String listData){
        this.data = listData;

        this.credentialType = NProtocolEnums.CredentialsType.getCredentialsType(listData.substring(0,2));
        this.regCount = (new HexInt(listData.substring(2,4)));
        // regSlots depends on regCount, so the count must be parsed first; input shorter than 4
        // characters throws StringIndexOutOfBoundsException.
        this.regSlots = CommonUtils.getBinaryForStringData(listData.substring(4), this.regCount.intVal);
    }

    public String toString(){
        return data;
    }

    public String printModel(){
        return "CredentialRegList [data="+this.data+", credentialType="+
                this.credentialType+", regCount="+this.regCount+", regSlots="+this.regSlots+"]";
    }
}
