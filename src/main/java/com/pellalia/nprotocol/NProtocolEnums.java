/*
 * Groups small enums that map two-char hex codes to lock operations, lock states, product types,
 * credential types and user statuses. Each enum stores its code as a HexString, returns it from
 * toString, and builds a static map from code to constant. Most lookup methods read that map and
 * differ only in what they return for an unknown code.
 */
package com.pellalia.nprotocol;

import java.util.HashMap;
import java.util.Map;

public class NProtocolEnums {

	//LockOperation
	public enum LockOperation{
		_00_OPERATION_PERMANENT_UNLOCK(new HexString("00")),
		_FF_OPERATION_PERMANENT_LOCK(new HexString("FF"));

		public HexString value;

		/**
		 * Keyed by exact code text, so lookups are case-sensitive: "ff" finds nothing, while "FF"
		 * finds the lock constant.
		 */
		private static final Map<String,LockOperation> lookup = new HashMap<>();

		static{
			for(LockOperation s : LockOperation.values())
			{
				lookup.put(s.toString(), s);
			}
		}

		private LockOperation(HexString operation)
		{
			this.value = operation;
		}

		public String toString()
		{
			return this.value.stringVal;
		}

		/**
		 * Returns null for an unknown code, so callers must check the result.
		 */
		public static LockOperation getLockOperation(HexString operation)
		{
			return lookup.containsKey(operation.stringVal) ? lookup.get(operation.stringVal) : null;
		}

		public static LockOperation getLockOperation(String operation)
		{
			return lookup.containsKey(operation) ? lookup.get(operation) : null;
		}
	}

	//LockState
	public enum LockState {

		_00_STATE_PERMANENT_UNLOCK(new HexString("00")),
		_FF_STATE_PERMANENT_LOCK(new HexString("FF")),
		_12_MOTOR_UNLOCK_DOOR_CLOSE(new HexString("12")),
		_21_MOTOR_LOCK_DOOR_OPEN(new HexString("21")),
		_LOCKSTATE_UNDEFINE(new HexString("99"));

		public HexString value;

		private static final Map<String,LockState> lookup = new HashMap<>();

		static{
			for(LockState s : LockState.values())
			{
				lookup.put(s.toString(), s);
			}
		}

		private LockState(HexString lockStateString)
		{
			this.value = lockStateString;
		}

		public String toString()
		{
			return this.value.stringVal;
		}

		/**
		 * Ignores the map: "00" and "12", in any case, give _00_STATE_PERMANENT_UNLOCK, and every
		 * other code, including "21" and "99", gives _FF_STATE_PERMANENT_LOCK. The other three
		 * constants are never returned from here.
		 */
		public static LockState getLockStateType(HexString lockStateString)
		{
			return (lockStateString.stringVal.equalsIgnoreCase("00") || lockStateString.stringVal.equalsIgnoreCase("12")) ?
					_00_STATE_PERMANENT_UNLOCK : _FF_STATE_PERMANENT_LOCK;
		}

		public static LockState getLockStateType(String lockStateString)
		{
			return (lockStateString.equalsIgnoreCase("00") || lockStateString.equalsIgnoreCase("12")) ?
					_00_STATE_PERMANENT_UNLOCK : _FF_STATE_PERMANENT_LOCK;
		}
	}

	//ProductType
	public enum ProductType{
		_01_PRODUCT_TYPE_CAP_TOUCH_LEVER(new HexString("01")),
		_02_PRODUCT_TYPE_CAP_TOUCH_DEADBOLT(new HexString("02")),
		_03_PRODUCT_TYPE_KEYPAD_LEVER(new HexString("03")),
		_04_PRODUCT_TYPE_KEYPAD_DEADBOLT(new HexString("04")),
		_UNDEFINE_ACK(new HexString("99"));

		public HexString value;

		private static final Map<String,ProductType> lookup = new HashMap<>();

		static{
			for(ProductType s : ProductType.values())
			{
				lookup.put(s.toString(), s);
			}
		}

		private ProductType(HexString productTypeString)
		{
			this.value = productTypeString;
		}

		public String toString()
		{
			return this.value.stringVal;
		}

		/**
		 * Unknown codes give _UNDEFINE_ACK rather than null.
		 */
		public static ProductType getProductType(HexString productTypeString)
		{
			return lookup.containsKey(productTypeString.stringVal) ? lookup.get(productTypeString.stringVal) : _UNDEFINE_ACK;
		}

		public static ProductType getProductType(String productTypeString)
		{
			return lookup.containsKey(productTypeString) ? lookup.get(productTypeString) : _UNDEFINE_ACK;
		}
	}

	//CredentialsType
	public enum CredentialsType {
		_00_CREDENTIAL_TYPE_PINCODE(new HexString("00")),
		_01_CREDENTIAL_CARD(new HexString("01")),
		_02_CREDENTIAL_FINGERPRINT (new HexString("02")),
		/**
		 * Lookup goes by the hex code, not the digits in the constant name: "04" yields
		 * _03_CREDENTIAL_FACE and "03" yields _04_CREDENTIAL_IBUTTON.
		 */
		_03_CREDENTIAL_FACE (new HexString("04")),
		_04_CREDENTIAL_IBUTTON (new HexString("03")),
		_05_CREDENTIAL_IRIS (new HexString("05")),
		_10_CREDENTIAL_RF_BLE (new HexString("10"));

		public HexString value;

		private static final Map<String,NProtocolEnums.CredentialsType> lookup = new HashMap<>();

		static{
			for(NProtocolEnums.CredentialsType s : NProtocolEnums.CredentialsType.values())
			{
				lookup.put(s.toString(), s);
			}
		}

		private CredentialsType(HexString credentialString)
		{
			this.value = credentialString;
		}

		public String toString()
		{
			return this.value.stringVal;
		}

		/**
		 * Returns null for an unknown code.
		 */
		public static CredentialsType getCredentialsType(HexString credentialsStrgin)
		{
			return lookup.containsKey(credentialsStrgin.stringVal) ? lookup.get(credentialsStrgin.stringVal) : null;
		}

		public static CredentialsType getCredentialsType(String credentialsString)
		{
			return lookup.containsKey(credentialsString) ? lookup.get(credentialsString) : null;
		}
	}

	//UserStatus
	public enum UserStatus {
		_00_USER_STATUS_AVAILABLE(new HexString("00")),
		_01_USER_STATUS_OCCUPIED_ENABLE(new HexString("01")),
		_02_USER_STATUS_RESERVED (new HexString("02")),
		_03_USER_STATUS_OCCUPIED_DESABLE (new HexString("03")),
		_04_USER_STATUS_NON_ACCESS_USER (new HexString("04"));

		public HexString value;

		private static final Map<String,NProtocolEnums.UserStatus> lookup = new HashMap<>();

		static{
			for(NProtocolEnums.UserStatus s : NProtocolEnums.UserStatus.values())
			{
				lookup.put(s.toString(), s);
			}
		}

		private UserStatus(HexString status)
		{
			this.value = status;
		}

		public String toString()
		{
			return this.value.stringVal;
		}

		/**
		 * Returns null for an unknown code, e.g. "05".
		 */
		public static UserStatus getUserStatus(HexString status)
		{
			return lookup.containsKey(status.stringVal) ? lookup.get(status.stringVal) : null;
		}

		public static UserStatus getUserStatus(String status)
		{
			return lookup.containsKey(status) ? lookup.get(status) : null;
		}
	}
}
