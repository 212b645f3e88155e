/*
 * Helpers that copy particular list and set implementations and load or instantiate classes by
 * name, turning each failure into an IllegalArgumentException whose message starts with the
 * caller's class name. Copies come from each collection class's own clone(), and newInstance
 * builds on forName, so a class that cannot be found gives the same message from both.
 */
package com.briretia.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

//-----------------------------------------------------------------------------
// ClassUtils - Collection of per package Class manipulation utilities
//-----------------------------------------------------------------------------

public final class ClassUtils
{

    public static List clone(List l, Class caller)
    {
        List lc = null;

        // Only LinkedList, ArrayList, Vector and their subclasses are accepted; clone() keeps the
        // runtime class, so a Stack comes back as a Stack, and the copy is shallow.
        if (l instanceof LinkedList)
	{       
            lc = (List)((LinkedList)l).clone();
	}
        else if (l instanceof ArrayList)
	{
            lc = (List)((ArrayList)l).clone();
	}
	else if (l instanceof Vector)
	{
	    lc = (List)((Vector)l).clone();
	}
	else
	{
            // A null list fails every instanceof test and ends here with a message ending "Can't
            // clone NULL"; a null caller gives the prefix "Unknown".
            String callerName = getName(caller);
            String className  = getClassName(l);

            String message = callerName +": Can't clone "+className;

            throw new IllegalArgumentException(message);
        }

        return lc;
    }

    public static Set clone(Set s, Class caller)
    {
        Set sc = null;

        // HashSet subclasses such as LinkedHashSet pass the first test.
        if (s instanceof HashSet)
	{
            sc = (Set)((HashSet)s).clone();
	}
	else if (s instanceof TreeSet)
	{
	    sc = (Set)((TreeSet)s).clone();
	}
	else
	{
            String callerName = getName(caller);
            String className  = getClassName(s);

            String message = callerName +": Can't clone "+className;

            throw new IllegalArgumentException(message);
        }

        return sc;
    }

    public static Class forName(String className, Class caller)
    {
        Class cls = null;

        try
        {
            // ClassNotFoundException becomes IllegalArgumentException; other errors raised while
            // loading pass through unchanged.
            cls = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            String callerName = getName(caller);

            String message = callerName + ": Can't find "+className;

            throw new IllegalArgumentException(message);
        }

        return cls;
    }

    private static String getName(Class c)
    {
        return (c == null) ? "Unknown" : c.getName();
    }

    private static String getClassName(Object o)
    {
        return (o == null) ? "NULL" : getName(o.getClass());
    }

    public static Object newInstance(String className, Class caller) 
    {

        Object newObject = null;

        try
        {
            // Needs an accessible no-argument constructor; a class that cannot be found already
            // arrives as IllegalArgumentException from forName.
            newObject = forName(className, caller).newInstance();
        }
        catch (InstantiationException e)
        {
            String callerName = getName(caller);

            String message = callerName + ": Can't instantiate "+className;

            throw new IllegalArgumentException(message);
        }
        catch (IllegalAccessException e)
        {
            String callerName = getName(caller);

            String message = callerName + ": Can't access "+className;

            throw new IllegalArgumentException(message);
        }

        return newObject;
    }
}
