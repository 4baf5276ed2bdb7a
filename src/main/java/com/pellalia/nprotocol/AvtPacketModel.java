/*
 * Holds the fields of an AVT packet: service UUID, bridge name, BD address, operation mode and
 * registration count, set through the public fields or the five-argument constructor.
 */
package com.pellalia.nprotocol;

/**
 * AVT Packet Model
 *
 */
public class AvtPacketModel {

    /**
     * Service UUID
     */
    public String serviceUUID;

    /**
     * 브리지의 이름
     */
    public String localName;

    /**
     * 블루투스 주소
     */
    public String bdAddress;

    /**
     * Operation Mode
     */
    public ConnectionEnums.OperationMode operationMode;

    /**
     * 기기에 등록된 인원 수
     */
    public int regCount;


    /**
     * Leaves every field null or 0, so operationMode must be assigned before toString is called.
     */
    public AvtPacketModel(){

    }

    public AvtPacketModel(String serviceUUID, String localName, String bdAddress,
                          ConnectionEnums.OperationMode operationMode, int registrationCount) {

        this.serviceUUID = serviceUUID;
        this.localName = localName;
        this.bdAddress = bdAddress;
        this.operationMode = operationMode;
        this.regCount = registrationCount;

    }

    @Override
    public String toString() {
        // localName is kept as hex text and decoded only for display; a null operationMode makes
        // name() throw NullPointerException.
        return "AvtPacketModel [serviceUUID=" + this.serviceUUID + ", localName=" + CommonUtils.hexStrToString(this.localName) +
                ", bdAddress=" + this.bdAddress + ", operationMode=" +
                this.operationMode.name() + ", regCount=" + this.regCount + "]";
    }
}
