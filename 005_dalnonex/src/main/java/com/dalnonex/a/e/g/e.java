package com.dalnonex.a.e.g;

import com.dalnonex.a.e.db;
import com.dalnonex.a.e.i.h;
import com.dalnonex.a.e.i.i;
import com.dalnonex.a.e.i.j;
import com.dalnonex.a.e.i.k;
import com.dalnonex.a.e.i.l;
import com.dalnonex.a.e.ib;
import com.dalnonex.a.e.o;
import com.dalnonex.a.e.p;
import com.dalnonex.a.e.rb;
import com.dalnonex.a.e.tb;

import java.util.HashMap;

/**
 * {@link rb} implementation backed by explicitly registered serializers.
 * Performs serializer lookup by first checking if a type-specific
 * serializer exists, and if not, if a superclass or interface mapping exists.
 */
public class e
    implements rb
{
    /**
     * Serializers registered for classes.
     */
    protected HashMap<com.dalnonex.a.e.i.a, db<?>> a = null;

    /**
     * Serializers registered for interfaces.
     */
    protected HashMap<com.dalnonex.a.e.i.a, db<?>> b = null;

    /*
    /**********************************************************************
    /* Registration methods
    /**********************************************************************
     */

    /**
     * Method that can be used to register an additional serializer,
     * associated with type it advertises to support.
     */
    public void a(db<?> s)
    {
        Class<?> cls = s.a();
        // Object is rejected because the superclass walk in lookup reaches Object for every class,
        // so such an entry would match all non-interface types.
        if (cls == null || cls == Object.class) {
            throw new IllegalArgumentException("JsonSerializer of type "+s.getClass().getName()+" does not define valid handledType() (use alternative registration method?)");
        }
        
        b(cls, s);
    }

    public <T> void a(Class<? extends T> type, db<T> ser)
    {
        b(type, ser);
    }

    /**
     * Both maps start as null and are created on first use, so lookups must check for null. A
     * second registration for the same type replaces the first.
     */
    private void b(Class<?> type, db<?> ser)
    {
        com.dalnonex.a.e.i.a key = new com.dalnonex.a.e.i.a(type);
        // Interfaces and classes are kept in separate maps
        if (type.isInterface()) {
            if (b == null) {
                b = new HashMap<com.dalnonex.a.e.i.a, db<?>>();
            }
            b.put(key, ser);
        } else {
            if (a == null) {
                a = new HashMap<com.dalnonex.a.e.i.a, db<?>>();
            }
            a.put(key, ser);
        }
    }
    
    /*
    /**********************************************************************
    /* rb implementation
    /**********************************************************************
     */

     @Override
    public db<?> a(ib config,
            com.dalnonex.a.i.a type, o provider, p property)
    {
        // Lookup order is exact class, then superclasses nearest first, then interfaces of the
        // class, then interfaces of each superclass. A mapping for a superclass therefore wins
        // over a mapping for an interface the class implements directly.
        Class<?> cls = type.a();
        com.dalnonex.a.e.i.a key = new com.dalnonex.a.e.i.a(cls);
        
        // First, do we have a class (or super class) match?

        // Note: interfaces are trickier, only check those if there are no class key matches
        if (cls.isInterface()) { // then check if any interface matches
            // An interface type is looked up only in the interface map. The class map is never
            // checked for it.
            if (b != null) {
                db<?> ser = b.get(key);
                if (ser != null) {
                    return ser;
                }
            }
        } else {
            if (a != null) {
                // Have a match on base class/interface?
                db<?> ser = a.get(key);
                if (ser != null) {
                    return ser;
                }
                // no? Any chance super class does?
                for (Class<?> curr = cls; curr != null; curr = curr.getSuperclass()) {
                    key.a(curr);
                    ser = a.get(key);
                    if (ser != null) {
                        return ser;
                    }
                }
            }
        }

        // Nope no class match; any interface match?
        
        if (b != null) {
            // Check the interfaces of the type itself first
            db<?> ser = a(cls, key);
            // Interfaces of cls itself are checked before those of any superclass.
            if (ser != null) {
                return ser;
            }
            // But if not, must traverse interface-per-interface, class-by-class
            // super classes...
            if (!cls.isInterface()) {
                // For an interface type getSuperclass() is null, so only its own superinterfaces
                // were searched above.
                while ((cls = cls.getSuperclass()) != null) {
                    ser = a(cls, key);
                    if (ser != null) {
                        return ser;
                    }
                }
            }
        }

        // No?? Sorry, no serializer available
        return null;
    }
    
    /*
    /**********************************************************************
    /* Container and map types: delegate to the plain lookup
    /**********************************************************************
     */

    @Override
    public db<?> a(ib config,
            h node, o provider, p property,
            tb elemTypeDeser, db<Object> valueSer)
    {
        // Container and map variants ignore element, key and value serializers and match only on
        // the container type itself.
        return a(config, node, provider, property);
    }

    @Override
    public db<?> a(ib config,
            j node, o provider, p property,
            tb baseElemTypeDeser, db<Object> globalValueSer)
    {
        return a(config, node, provider, property);
    }

    @Override
    public db<?> a(ib config,
            i node, o provider,  p property,
            tb typeDeser, db<Object> defaultValueSer)
    {
        return a(config, node, provider, property);
    }

    @Override
    public db<?> a(ib config,
            l node, o provider, p property,
            db<Object> mapKeySer, tb baseValueTypeDeser, db<Object> valueSer)
    {
        return a(config, node, provider, property);
    }

    @Override
    public db<?> a(ib config,
            k node, o provider,  p property,
            db<Object> mapKeySer, tb baseValueTypeDeser, db<Object> valueSer)
    {
        return a(config, node, provider, property);
    }

    /*
    /**********************************************************************
    /* Internal methods
    /**********************************************************************
     */

    /**
     * Looks for interfaces [type] implements, and finds first serializer, if any
     */
    protected db<?> a(Class<?> type,
            com.dalnonex.a.e.i.a key)
    {
        // The search is depth first: each direct interface and all of its superinterfaces are
        // checked before the next direct interface, in getInterfaces() order.
        for (Class<?> cls : type.getInterfaces()) {
            key.a(cls);
            db<?> ser = b.get(key);
            if (ser != null) {
                return ser;
            }
            ser = a(cls, key);
            if (ser != null) {
                return ser;
            }
        }
        return null;
    }
}
