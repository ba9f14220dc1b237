/*
 * Reads a polymorphic value wrapped in a single-field JSON object: the field name is the type id
 * and the field value is the payload, as in {"Dog":{...}}. All four overridden entry points hand
 * off to one private routine. That routine checks the token sequence and reads the type id from
 * the field name. It then resolves a deserializer through the inherited a(ctxt, typeId),
 * deserializes the value and requires the closing brace.
 */
package com.dalnonex.a.e.f.a;

import com.dalnonex.a.a.u;
import com.dalnonex.a.e.ab;
import com.dalnonex.a.e.p;
import com.dalnonex.a.o;
import com.dalnonex.a.w;

import java.io.IOException;

/**
 * Type deserializer used for "As.WRAPPER_OBJECT" type resolution
 * method.
 */
public class j
    extends g
{
 /*
    /**********************************************************************
    /* Construction
    /**********************************************************************
     */
    
    public j(com.dalnonex.a.i.a baseType, com.dalnonex.a.e.f.d idRes,
            p property)
    {
        super(baseType, idRes, property);
    }

    @Override
    public u.a_ a() {
        return u.a_.WRAPPER_OBJECT;
    }

 /*
    /**********************************************************************
    /* Overridden deserialization methods
    /**********************************************************************
     */
    
    @Override
    public Object a(w p, com.dalnonex.a.e.u ctxt) throws IOException, com.dalnonex.a.k 
    {
        // All four entry points share one routine, so the wrapper is parsed the same way whichever
        // one the caller invokes.
        return e(p, ctxt);
    }

    @Override
    public Object b(w p, com.dalnonex.a.e.u ctxt) throws IOException, com.dalnonex.a.k 
    {
        return e(p, ctxt);
    }

    @Override
    public Object c(w p, com.dalnonex.a.e.u ctxt) throws IOException, com.dalnonex.a.k 
    {
        return e(p, ctxt);
    }

    @Override
    public Object d(w p, com.dalnonex.a.e.u ctxt) throws IOException, com.dalnonex.a.k 
    {
        return e(p, ctxt);
    }

 /*
    /**********************************************************************
    /* Internal methods
    /**********************************************************************
     */
    
    private final Object e(w jp, com.dalnonex.a.e.u ctxt)
        throws IOException, com.dalnonex.a.k
    {
        // The sequence must open with START_OBJECT, followed by a FIELD_NAME whose text is taken
        // as the type id.
        if (jp.h() != o.START_OBJECT) {
            throw ctxt.a(jp, o.START_OBJECT, "need JSON Object to contain As.WRAPPER_OBJECT type information for class "+d());
        }
        if (jp.d() != o.FIELD_NAME) {
            throw ctxt.a(jp, o.FIELD_NAME, "need JSON String that contains type id (for subtype of "+d()+")");
        }
        String typeId = jp.q();
        ab deser = a(ctxt, typeId);
        jp.d(); // to get to value of the wrapped key, value
        Object value = deser.a(jp, ctxt);
        // Only one field may appear: for {"Dog":{},"x":1} the token after the value is a field
        // name rather than END_OBJECT, so this throws.
        if (jp.d() != o.END_OBJECT) {
            throw ctxt.a(jp, o.END_OBJECT, "expected closing END_OBJECT after type information and deserialized value");
        }
        return value;
    }
}
