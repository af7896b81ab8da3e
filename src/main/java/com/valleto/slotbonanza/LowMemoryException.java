/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.valleto.slotbonanza;

public class LowMemoryException  extends Exception
{
	    public LowMemoryException(String message)
	    {
	       super(message);
	    }
	
}
