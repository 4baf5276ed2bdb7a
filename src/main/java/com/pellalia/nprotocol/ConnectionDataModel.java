/*
 * Parses a hex connection-data string into typed fields while keeping the raw text, which toString
 * returns unchanged and printModel shows decoded.
 */
package com.pellalia.nprotocol;

public class ConnectionDataModel {

    public ConnectionEnums.BridgeProvisioned bridgeProvisioned;
    public ConnectionEnums.BDAddrSource bdAddrSource;
    public String bdAddress;
    public HexInt regCount;
    public HexInt connectionMode;
    public String data;

    /**
     * data stays null here, so toString returns null.
     */
    public ConnectionDataModel(){

    }

    /**
     * Expects at least 20 hex characters: provisioning flag 0-2, address source 2-4, six-byte
     * address 4-16, registration count 16-18, connection mode 18-20; extra characters are kept
     * only in data, and shorter input throws StringIndexOutOfBoundsException.
     */
    public ConnectionDataModel(String data){
        this.data = data;
        String provData = data.substring(0,2);
        String bdAddrSrc = data.substring(2,4);
        String bdAddr = data.substring(4,16);
        String regCount = data.substring(16,18);
        String connMode = data.substring(18,20);

        this.bridgeProvisioned = ConnectionEnums.BridgeProvisioned.getBridgeProvType(provData);
        this.bdAddrSource = ConnectionEnums.BDAddrSource.getBDAddrSource(bdAddrSrc);
        this.bdAddress = bdAddr;
        this.regCount = new HexInt(regCount);
        this.connectionMode = new HexInt(connMode);
    }

    public String printModel(){
        return "ConnectionDataModel [bridgeProvisioned=" + bridgeProvisioned + ", bdAddrSource=" + bdAddrSource
                        + ", bdAddress=" + bdAddress + ", regCount=" + regCount + ", connectionMode=" + connectionMode + "]";
    }

    public String toString(){
        return data;
    }

}
