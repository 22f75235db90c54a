package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * This class describes error codes that are generated from the Kerberos 5 functions.
 */
public class KrbException extends Exception
{
	private static final long serialVersionUID = 2128533996461728859L;
	private KRBError krbError = null;
	private int returnCode; 
	private String message;

	private String className= strings[2];
	private static final String strings[];

	static
	{
	
    String values[] = new String[]{
		/* 0 */ xorToString("".toCharArray()),
		/* 1 */ xorToString("".toCharArray()),
		/* 2 */ xorToString("".toCharArray())};
	
		strings = values;
	}
	
	/*
	Constructor with a class name and a resource message without a return code.
	
	@param	msg	the detail message.
	@param	objs	objects that are included in the message
	*/
	protected KrbException(String className, String msg, Object objs[])
	{
	  this(msg,objs);
	  if ( className != null )
		  this.className= className;
	}
	
	/*
    Constructor with a class name, return code, resource string and arguments.
	
	@param	msg	the detail message.
	@param	objs	objects that are included in the message
	*/	
	protected KrbException(String className, int code, String msg, Object objs[])
	{
	  this(code,msg,objs);
	  if ( className != null )
		  this.className= className;
	}

	/*
    Constructor with a class name and a message that is either preformatted
	or a resource key.
	
	@param	msg	The detail message.	
	*/
	protected KrbException(String className, String msg, boolean preformatted)
	{
	  this(msg,preformatted);
	  if ( className != null )
		  this.className= className;
	}

	/*
    Construct an exception given a class name and a return code.
	*/
	protected KrbException(String className, int returnCode)
	{
		this(returnCode);
		
		if (className != null)
		  this.className= className;
	}
	
	/*
    Public constructor with formatted resource string and arguments.
	
	@param	msg	the detail message.
	@param	objs	objects that are included in the message
	*/
	public KrbException(String msg, Object objs[])
	{
		super();
		
		if (msg != null)
		{
		  PropertyResource propRes = PropertyResource.getExceptionInstance();
		  
		  if (objs != null)
			message = propRes.getFormattedString(msg, objs);
		  else
			message = propRes.getString(msg);
		}
	}

	public KrbException(int code)
	{
		this.returnCode = code;
		message = errorMessage(code);
	}

	public KrbException(int code, KRBError krberr)
	{
		this.returnCode = code;
		message = errorMessage(code);
		this.krbError = krberr;
	}
	
	public KrbException(int code, String msg, Object objs[])
	{
	  this(msg, objs);
	  returnCode = code;
	}

	/*
    Public constructor with a return code and a message that is either
	preformatted or a resource key.
	
	@param	msg	the detail message.
	*/
	public KrbException(int code, String msg, boolean preformatted )
	{
		if (preformatted)
			this.message = msg;
		else
		{
		  PropertyResource propRes = PropertyResource.getExceptionInstance();
		  message = propRes.getString(msg);
		}
		
		returnCode = code;
	}

	/*
    Public constructor with a message that is either preformatted or a
	resource key.
	
	@param	msg	the detail message.
	*/
	public KrbException(String msg, boolean preformatted)
	{
		if (preformatted)
			message = msg;
		else
		{
		  PropertyResource propRes = PropertyResource.getExceptionInstance();
		  message = propRes.getString(msg);
		}
	}

	/*
    Public constructor with a resource string and arguments from the given resource.
	
	@param	msg	the detail message.
	@param	objs	objects that are included in the message
	*/
	public KrbException(String msg, Object objs[], I18NResource res)
	{
		if (msg != null && res != null)
		{
			if (objs != null)
				message = res.getFormattedString(msg, objs);
			else
				message = res.getString(msg);
		}
	}
	
	            
	public KrbException(int code, String msg, Object objs[], I18NResource res)
	{
	  this(msg, objs, res);
	  returnCode = code;
	}

    
	/*
    Constructor that appends extra text to the message of the return code.
	
	@param	part_msg	the text to append.	
	*/
	
	protected KrbException(String className, int rt, String part_msg)
	{
	  this(rt);
	  
	  if (className != null)
	    this.className = className;
	  
	  StringBuffer asn_msg = new StringBuffer();
	  asn_msg.append(message).append(" ");
	  asn_msg.append(part_msg);
	  message = asn_msg.toString();
	  returnCode = rt;
	}
	               
	/**
	 * Gets the Kerberos 5 error code associated with the exception.
				 * @return the Kerberos 5 error code
	 */
	public int returnCode()
	{
		return returnCode;
	}
	  
	/**
	 * Gets the error message associated with the Kerberos 5 error code for this
	 * exception.
				 * @return the string describing the exception
	 */
	  
	public String returnCodeMessage()
	{
		return errorMessage(returnCode);
	}
	  
	/**
	 * Returns the error message associated with a Kerberos 5 error code.
	 * @param	code the Kerberos 5 error code.
	 * @return the error message, or null if the code has no message key.
	 */
	public static String errorMessage(int code)
	{
		PropertyResource propRes = PropertyResource.getExceptionInstance();
	  
		String key;
		key = Krb5.getErrorMessageKey(code);
	  
		if (key != null)
			return propRes.getString(key);
	  
		return null;
	}
	  
	/*
	* Returns a string representation of this error.
	* @return the string representation of this error
    */
	public String toString()
	{
		PropertyResource propRes = PropertyResource.getGeneralInstance();
		
		if (message != null)
			return propRes.getFormattedString(strings[1],new Object[]{ className,new Integer(returnCode), message });
		
		return propRes.getFormattedString(strings[0],new Object[]{ className,new Integer(returnCode) });
	}

	/**
	 * Returns the error message associated with this error.
	 * @return the error message associated with this error
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the Kerberos error message for this error.
	 * @return the Kerberos error message
	 */
	public KRBError getError()
	{
		return krbError;
	}

	/*
	 * Returns the hash code value for this Java object.
	 */
	public int hashCode()
	{
		int result = 17;
		result = 37*result + returnCode;
		if (krbError != null)
			result = 37*result + krbError.hashCode();
		return result;
	}

	/**
	 * Compares this object against the specified object.
	 * @param	obj the object to compare with
	 * @return	true if the objects are the same, false otherwise.
	 */
	public boolean equals(Object obj) {
			if (this == obj)
			return true;
		if (!(obj instanceof KrbException))
			return false;
		KrbException ke = (KrbException) obj;
		if (returnCode != ke.returnCode)
			return false;
		if (krbError == null)
			return ((ke.krbError == null)? true: false);
		return krbError.equals(ke.krbError);
	}
	
	private static String xorToString(char[] value){
    char[] chars = null;
    chars = value;
    
		for(int i = 0; i < chars.length; i++){
			
      switch(i%5){
        case 0: chars[i] ^= 74; break;
        case 1: chars[i] ^= 121; break;
        case 2: chars[i] ^= 109; break;
        case 3: chars[i] ^= 98; break;
        default: chars[i] ^= 35; break;
      }
    }

		return new String(chars).intern();
	}
}
