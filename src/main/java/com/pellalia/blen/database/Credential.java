package com.pellalia.blen.database;

/**
 * One row of the credential table: a pin code, card, fingerprint, iButton or Bluetooth key held in
 * a slot of a lock.
 */
public class Credential {

    public int ID;
    public String credential_data;
    public int credential_type;
    public int extra_int1;
    public int extra_int2;
    public String extra_string1;
    public String extra_string2;
    public String key_id;
    /**
     * The slot in the lock that holds this credential.
     */
    public int slot_number;
    public byte[] user_img;
    public String user_name;
}
