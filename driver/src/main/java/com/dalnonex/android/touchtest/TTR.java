package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

// this class enables static resolution of all of the id/layout/string instances such as R.java.
public final class TTR
{

    /**
     * Set before the maps are built, so a build that fails is never retried.
     */
    private static boolean built = false;
    /**
     * Value-to-name maps; the underscore-prefixed maps below hold the reverse, name-to-value.
     */
    private static final Map<Integer, String> id = new HashMap<Integer, String>();
    private static final Map<Integer, String> layout = new HashMap<Integer, String>();
    private static final Map<Integer, String> string = new HashMap<Integer, String>();

    private static final Map<String, Integer> _id = new HashMap<String, Integer>();
    private static final Map<String, Integer> _layout = new HashMap<String, Integer>();
    private static final Map<String, Integer> _string = new HashMap<String, Integer>();

    // returns the Class object for the id, layout or string R.java inner classes
    public static Class<?> getRInnerClass(String innerClassName) throws ClassNotFoundException
    {
        // "$" is the binary name separator for a nested class, so "id" resolves to <package>.R$id
        // of the application package.
        String RClassName = TTRecorder.getInstance().getApplicationContext().getPackageName() + ".R$" + innerClassName;
        return Class.forName(RClassName);
    }


    // creates maps from R.java to have a local copy of the value of IDs, Layouts, Strings keyed with their values
    @SuppressWarnings("unchecked")
    private static final void buildMaps()
    {
        try
        {
            String RClassName = TTRecorder.getInstance().getApplicationContext().getPackageName() + ".R";
            Class RClazz = Class.forName(RClassName);
            TTLog.log("==== Reading R.class to make TTR (begin) ====");
            Class[] innerClazz = RClazz.getDeclaredClasses();

            for (int c = 0; c < innerClazz.length; c++)
            {
                String innerClazzName = innerClazz[c].getName();
                TTLog.log("Found Class[" + c + "].getName()=" + innerClazzName);

                // Only the id, layout and string nested classes are read; any other nested class
                // is logged and skipped.
                if (innerClazzName.equals(RClassName + "$id"))
                {
                    buildClassMap(innerClazz[c], id, _id, "id");
                }

                if (innerClazzName.equals(RClassName + "$layout"))
                {
                    buildClassMap(innerClazz[c], layout, _layout, "layout");
                }

                if (innerClazzName.equals(RClassName + "$string"))
                {
                    buildClassMap(innerClazz[c], string, _string, "string");
                }
            }

            TTLog.log("==== Reading R.class to make TTR (end) ====");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    // populates a map and its reverse map for quick lookup
    private static final void buildClassMap(Class clazz, Map<Integer, String> map, Map<String, Integer> reverseMap,
                                            String logTag)
    {
        Field[] fields = clazz.getDeclaredFields();
        for (int f = 0; f < fields.length; f++)
        {
            try
            {
                String fieldName = fields[f].getName();
                // Resource fields are static, so the object passed to getInt is ignored; a field
                // that is not an int throws and is skipped.
                Integer fieldValue = (Integer) fields[f].getInt(fields[f]);
                TTLog.log("Found " + logTag + " name=" + fieldName + ", value=" + fieldValue);
                // If two names share a value, the last field read wins in the forward map.
                map.put(fieldValue, fieldName);
                reverseMap.put(fieldName, fieldValue);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }

    // returns the text representation of an id, layout or string value. A NULL value is returned if the Integer isn't found
    public static final String getString(String type, Integer value)
    {
        if (!built)
        {
            built = true;
            buildMaps();
        }

        if ("id".equals(type))
        {
            return id.get(value);
        }
        if ("layout".equals(type))
        {
            return layout.get(value);
        }
        if ("string".equals(type))
        {
            return string.get(value);
        }
        // An unknown type gives "", while a known type with an unknown value gives null.
        return "";
    }

    // returns the Integer representation of an id, layout or string TEXT value. zero is returned if the String isn't found
    // this will only work for the ID or STRING forms, not the layout
    public static final int getInt(String id)
    {
        // Builds the maps on first use, as getString does.
        // Ids are checked before strings, so a name in both resolves to the id.
        if (!built)
        {
            built = true;
            buildMaps();
        }
        Integer value = _id.get(id);

        // try the ids
        if (value != null) return value;

        // try the strings
        value = _string.get(id);
        if (value != null) return value;

        return 0;
    }
}
