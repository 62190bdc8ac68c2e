package org.telbelor.greenpower.mobiledata;

/**
 * Simple data class with getters and setters holding the values of an APN entry.
 */
public class APN
{
		/** Database id. Needs a db manager to set. */
		private String mId = null;

		/** User displayed name that shall or shall not be unique**/
		private String mName = null;
		
		/** Access point name. **/
		private String mApn = null;
		
		/** Type of the APN. **/
		private String mType = null;
		
		/** Mobile Country Code. **/   
		private String mMcc = null;
		
		/** Mobile Network Code. **/
		private String mMnc = null;
		
		/** Mobile Country Code + Mobile Network Code. **/
		private String mNumeric = null;

		/**
		 * Set through setDisStyle in the constructor and may be null if none is given.
		 */
		private DisablingStyle mDisStyle;

		/** Protected constructor. Can be called from package and subclasses, without an id.
		 * @param name
		 * @param type
		 * @param mcc
		 * @param mnc
		 * @param numeric
		 * @param apn
		 * @param disStyle
		 */
		protected APN(String name, String type, String mcc, String mnc, String numeric, String apn, DisablingStyle disStyle)
		{
			this.mName = name;
			this.mApn = apn;
			this.mType  = type;
			this.mMcc   = mcc;
			this.mMnc   = mnc;
			this.mNumeric   = numeric;
			this.setDisStyle(disStyle);
		}

		/** Protected constructor. Can be called from package and subclasses, with an id.
		 * @param id the db id of this APN
		 * @param name
		 * @param type
		 * @param mcc
		 * @param mnc
		 * @param numeric
		 * @param apn
		 * @param disStyle
		 */
		protected APN(String id, String name, String type, String mcc, String mnc, String numeric, String apn, DisablingStyle disStyle)
		{
			this(name, type, mcc, mnc, numeric, apn, disStyle);
			this.mId = id;
		}

		public String getName()
		{
			return mName;
		}

		/**
		 * Returns a string describing the type.
		 */
		public String getType()
		{
			return mType;
		}

		public String getMcc()
		{
			return mMcc;
		}

		public String getMnc()
		{
			return mMnc;
		}

		public String getNumeric()
		{
			return mNumeric;
		}

		/** If null, then it is unknown.
		 */
		public String getId()
		{
			return mId;
		}

		@Override
		public String toString()
		{
			return "APN _id="+mId+", name="+mName+", mType="+mType+", mMcc="+mMcc+", mMnc="+mMnc+", mNumeric="+mNumeric+", mApn="+getApn()+"\n";
		}

		/**
		 * Sets the database id of this APN.
		 * @param id This APN's id.
		 */
		protected void setId(String id)
		{
			this.mId = id;
		}

		/** Compares name and type, ignoring the Id.
		 * @param apn
		 */
		private boolean equalsExceptId(APN apn)
		{
			boolean result = false;
			// Any exception, such as a null argument, yields false instead of propagating.
			try
			{
				if (this.equalsOrBothNull(this.mName, apn.getName()) &&
					this.equalsOrBothNull(this.mType, apn.getType()))
					result = true;
			}
			catch (Exception e)
			{
				result = false;
			}

			return result;
		}

		/** Compare this APN with another APN.
		 * @param apn This APN must have name Id and type identical to this APN.
		 */
		private boolean equals(APN apn)
		{
				boolean result = false;
				try
				{
					// Ids must match too, with two null ids counting as equal.
					if (this.equalsOrBothNull(this.mId, apn.getId()) &&
						this.equalsExceptId(apn))
						result = true;
				}
				catch (Exception e)
				{
					result = false;
				}

				return result;
		}

		private boolean equalsOrBothNull(String string1, String string2)
		{
			boolean result = false;
			// Two nulls are equal; null against a non-null value is never equal.
			if ((string1 == null && string2 == null) || string1 != null && string1.equals(string2))
				result = true;
			return result;
		}

		/**
		 * Set the name of this APN, only -package internal- available.
		 * @param name This APN's name.
		 */
		protected void setName(String name)
		{
			this.mName = name;
		}

		/**
		 * Set the type of this APN, only -package internal- available.
		 * @param type This APN's type.
		 */
		protected void setType(String type)
		{
			this.mType = type;
		}

		protected void setMcc(String mcc)
		{
			this.mMcc = mcc;
		}

		protected void setMnc(String mnc)
		{
			this.mMnc = mnc;
		}

		protected void setNumeric(String numeric)
		{
			this.mNumeric = numeric;
		}

		/**
		 * Sets the access point name of this APN.
		 * @param apn This APN's access point name.
		 */
		protected void setApn(String apn)
		{
			this.mApn = apn;
		}

		public String getApn()
		{
			return mApn;
		}

		/** Defines how the APN shall be disabled.
		 * Types may be shared between APN.
		 */
		public enum DisablingStyle
		{
			/** Disabling by type might be shared among two different APN's.
			 * It will limit the used APNs, because it's not chosen by name.
			 */
			TYPE_ONLY,
			/** Disabling by the access point name only. */
			APN_ONLY,
			/** Disabling by access point name and type. */
			APN_AND_TYPE,
			/** It was not yet defined how to disable it. */
			UNDEFINED;
		}

		/** How to disable the APN.
		 * @param disStyle The style of disabling.
		 */
		protected void setDisStyle(DisablingStyle disStyle)
		{
			mDisStyle = disStyle;
		}

		/**
		 * @return The style of disabling this APN.*/
		public DisablingStyle getDisStyle()
		{
			return mDisStyle;
		}
	}
