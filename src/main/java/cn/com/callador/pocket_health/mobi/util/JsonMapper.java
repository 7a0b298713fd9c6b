/*
 * Converts between JSON text and Java values by reflection, in both directions. fromJson picks
 * parseObject or parseArray from the first non-blank character, and those two recurse into each
 * other. Arrays become ArrayLists, objects without a non-empty "class" value become HashMaps, and
 * objects with one become instances of the named class, filled through its setters. toJson walks a
 * value the other way and writes each bean as an object whose first key is "class", followed by
 * its getter values, so fromJson can read its output back. Dates use the pattern yyyy-MM-dd
 * HH:mm:ss in both directions.
 */
package cn.com.callador.pocket_health.mobi.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility with only static members, all sharing the default resolver below.
 */
public final class JsonMapper {
    /**
     * toJson writes values of these classes as raw toString text, which its callers then wrap in
     * quotes; boxed numbers and booleans therefore come out as JSON strings, e.g. Integer 5
     * becomes "5".
     */
    private static Class[] simpleTypes = {int.class, float.class,
            double.class, long.class, short.class, boolean.class, char.class,
            String.class, Class.class, Integer.class, Float.class, Double.class,
            Long.class, Short.class, Boolean.class};
    /**
     * Used by the one-argument fromJson.
     */
    private static NameResolver resolver = new IdentityNameResolver();

    public static Object fromJson(String json) throws JSONException {
        return fromJson(json, resolver);
    }

    public static Object fromJson(String json, NameResolver nameResolver)
            throws JSONException {
        // The branch is chosen from the trimmed text; anything that does not start with { or [ is
        // returned as the original string, unparsed, e.g. "42" stays the String "42".
        String trimmed = json.trim();
        if (trimmed.startsWith("{")) {
            return parseObject(new JSONObject(json), nameResolver);
        } else if (trimmed.startsWith("[")) {
            return parseArray(new JSONArray(json), nameResolver);
        } else
            return json;
    }

    private static Object parseArray(final JSONArray json, final NameResolver nameResolver) throws JSONException {
        // Nested objects and arrays are converted recursively, so the resulting List may hold
        // Maps, beans or further Lists.
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < json.length(); i++) {
            Object subJson = json.get(i);

            // Null elements are dropped, so the list can be shorter than the JSON array.
            if (subJson == null) {
                continue;
            }
            if (subJson instanceof JSONObject) {
                subJson = parseObject((JSONObject) subJson, nameResolver);
            } else if (subJson instanceof JSONArray) {
                subJson = parseArray((JSONArray) subJson, nameResolver);
            }

            list.add(subJson);
        }

        return list;
    }

    /**
     * Builds a bean when the object has a non-empty "class" value and a plain HashMap otherwise;
     * every failure inside, from class loading to setter calls and number or date parsing, is
     * reported as a JSONException.
     */
    private static Object parseObject(final JSONObject json, final NameResolver nameResolver) throws JSONException {

        try {

            Object clas = null;
            if (json.has("class")) {
                clas = json.get("class");
            }

            // The resolver runs only on a non-empty name, and its result decides the branch: a
            // resolver that returns null or an empty name sends the object to the map branch.
            if (clas != null && clas.toString().length() > 0) {
                clas = nameResolver.resolve(clas.toString());
            }

            if (clas != null && clas.toString().length() > 0) {
                System.out.println("clas=" + clas);

                // 只载入本应用model包里的类
                if (!clas.toString().matches("cn\\.com\\.callador\\.pocket_health\\.mobi\\.\\w+\\.model\\.[\\w$]+"))
                    throw new ClassNotFoundException(clas.toString());
                // A name outside the pattern throws before anything is loaded and ends as a
                // JSONException, e.g. cn.com.callador.pocket_health.mobi.data.model.User passes
                // but cn.com.callador.pocket_health.mobi.User does not.
                Class<?> clazz = Class.forName(clas.toString());

                Iterator<?> keys = json.keys();
                // The class needs an accessible no-argument constructor; otherwise the exception
                // is turned into a JSONException.
                Object obj = clazz.newInstance();

                // Only public methods, inherited ones included, are candidates for setters.
                Method[] methods = clazz.getMethods();

                while (keys.hasNext()) {
                    String key = keys.next().toString();

                    // A key matches either setter spelling, e.g. key "age" matches setAge or
                    // setage. An empty key makes substring throw, which ends as a JSONException.
                    String uset = "set" + key.substring(0, 1).toUpperCase()
                            + key.substring(1);
                    String lset = "set" + key.substring(0, 1).toLowerCase()
                            + key.substring(1);

                    Object subJson = json.get(key);

                    if (subJson == null)
                        return null;
                    // A JSON null calls no setter, so the property keeps whatever the constructor
                    // set.
                    if (JSONObject.NULL.equals(subJson))
                        continue;

                    // Nested values are converted first, so a setter receives a bean, a Map or a
                    // List rather than an org.json type.
                    if (subJson instanceof JSONObject) {
                        subJson = parseObject((JSONObject) subJson, nameResolver);
                    } else if (subJson instanceof JSONArray) {
                        subJson = parseArray((JSONArray) subJson, nameResolver);
                    }

                    // Every public method named like one of the two setters is examined; the
                    // exact-type case below stops the search.
                    for (int i = 0; i < methods.length; i++) {
                        if (!methods[i].getName().equals(uset)
                                && !methods[i].getName().equals(lset)) {
                            continue;
                        }

                        Class<?>[] paramTypes = methods[i]
                                .getParameterTypes();

                        // Only one-parameter methods qualify, so overloads with other parameter
                        // counts are passed over.
                        if (paramTypes.length != 1) {
                            continue;
                        }

                        Class<?> paramType = paramTypes[0];
                        // An exact class match passes the value straight through, e.g. a String
                        // into setName(String).
                        if (paramType.equals(subJson.getClass())) {
                            methods[i].invoke(obj, subJson);
                            break;
                        } else {
                            // JSON strings are converted to the setter's type, e.g. "12" into
                            // setAge(int) becomes 12, and a Date setter parses yyyy-MM-dd HH:mm:ss
                            // text; a malformed number or date throws and surfaces as a
                            // JSONException.
                            if (subJson.getClass().equals(String.class)) {
                                if (paramType.equals(Date.class)) {
                                    SimpleDateFormat format = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    Date pd = format.parse(subJson.toString());
                                    methods[i].invoke(obj, pd);
                                } else if (paramType.equals(int.class)) {
                                    methods[i].invoke(obj, Integer.parseInt(subJson.toString()));
                                } else if (paramType.equals(long.class)) {
                                    methods[i].invoke(obj, Long.parseLong(subJson.toString()));
                                } else if (paramType.equals(double.class)) {
                                    methods[i].invoke(obj, Double.parseDouble(subJson.toString()));
                                } else if (paramType.equals(float.class)) {
                                    methods[i].invoke(obj, Float.parseFloat(subJson.toString()));
                                } else if (paramType.equals(short.class)) {
                                    methods[i].invoke(obj, Short.parseShort(subJson.toString()));
                                } else if (paramType.equals(boolean.class)) {
                                    methods[i].invoke(obj, Boolean.parseBoolean(subJson.toString()));
                                } else if (paramType.equals(Integer.class)) {
                                    methods[i].invoke(obj, Integer.valueOf(subJson.toString()));
                                } else if (paramType.equals(Long.class)) {
                                    methods[i].invoke(obj, Long.valueOf(subJson.toString()));
                                } else if (paramType.equals(Double.class)) {
                                    methods[i].invoke(obj, Double.valueOf(subJson.toString()));
                                } else if (paramType.equals(Float.class)) {
                                    methods[i].invoke(obj, Float.valueOf(subJson.toString()));
                                } else if (paramType.equals(Short.class)) {
                                    methods[i].invoke(obj, Short.valueOf(subJson.toString()));
                                } else if (paramType.equals(Boolean.class)) {
                                    methods[i].invoke(obj, Boolean.valueOf(subJson.toString()));
                                } else
                                    methods[i].invoke(obj, subJson);
                            } else if (paramType.isArray()
                                    && subJson instanceof List) {
                                // A JSON array that reaches an array-typed setter is copied into a
                                // new array of the component type, with string elements converted
                                // as for single values, e.g. ["1","2"] into int[] gives {1, 2}.
                                List<?> sublist = (List<?>) subJson;
                                int size = sublist.size();

                                Class<?> componentType = paramType
                                        .getComponentType();

                                Object array = Array.newInstance(
                                        componentType, sublist.size());
                                for (int j = 0; j < size; j++) {
                                    Object item = sublist.get(j);

                                    // Null elements are skipped, so that slot keeps its default,
                                    // such as 0 or null.
                                    if (item == null)
                                        continue;

                                    if (item.getClass().equals(String.class)) {
                                        if (componentType.equals(Date.class)) {
                                            SimpleDateFormat format = new SimpleDateFormat(
                                                    "yyyy-MM-dd HH:mm:ss");

                                            Date pd = format
                                                    .parse(item.toString());
                                            Array.set(array, j, pd);
                                        } else if (componentType
                                                .equals(int.class)) {
                                            Array.set(array, j,
                                                    Integer.parseInt(item
                                                            .toString()));
                                        } else if (componentType
                                                .equals(long.class)) {
                                            Array.set(array, j,
                                                    Long.parseLong(item.toString()));
                                        } else if (componentType
                                                .equals(double.class)) {
                                            Array.set(array, j,
                                                    Double.parseDouble(item
                                                            .toString()));
                                        } else if (componentType
                                                .equals(float.class)) {
                                            Array.set(array, j,
                                                    Float.parseFloat(item
                                                            .toString()));
                                        } else if (componentType
                                                .equals(short.class)) {
                                            Array.set(array, j,
                                                    Short.parseShort(item
                                                            .toString()));
                                        } else if (componentType
                                                .equals(boolean.class)) {
                                            Array.set(array, j,
                                                    Boolean.parseBoolean(item
                                                            .toString()));
                                        } else if (componentType
                                                .equals(Integer.class)) {
                                            Array.set(array, j,
                                                    Integer.valueOf(item.toString()));
                                        } else if (componentType
                                                .equals(Long.class)) {
                                            Array.set(array, j,
                                                    Long.valueOf(item.toString()));
                                        } else if (componentType
                                                .equals(Double.class)) {
                                            Array.set(array, j,
                                                    Double.valueOf(item.toString()));
                                        } else if (componentType
                                                .equals(Float.class)) {
                                            Array.set(array, j,
                                                    Float.valueOf(item.toString()));
                                        } else if (componentType
                                                .equals(Short.class)) {
                                            Array.set(array, j,
                                                    Short.valueOf(item.toString()));
                                        } else if (componentType
                                                .equals(Boolean.class)) {
                                            Array.set(array, j,
                                                    Boolean.valueOf(item.toString()));
                                        } else
                                            Array.set(array, j, item);
                                    } else {
                                        // Non-string elements such as numbers or nested beans are
                                        // stored as they are; for primitive arrays Array.set
                                        // unwraps and widens them.
                                        Array.set(array, j, item);
                                    }
                                }

                                methods[i].invoke(obj, array);
                            } else if (subJson instanceof Number
                                    && (paramType.equals(float.class) || paramType.equals(Float.class))) {
                                // org.json gives decimals as Double, and reflection will not
                                // narrow a Double to float, so the value is converted here; other
                                // numbers reach the last branch, where invoke unboxes and widens
                                // them, e.g. an Integer into setAge(long).
                                methods[i].invoke(obj, ((Number) subJson).floatValue());
                            } else
                                methods[i].invoke(obj, subJson);
                        }
                    }
                }
                return obj;
            } else {
                // Without a class name every key is kept, and nested values are converted
                // recursively.
                Map<String, Object> map = new HashMap<String, Object>();
                Iterator<?> keys = json.keys();
                Object subJson;
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    subJson = json.get(key);
                    if (subJson == null)
                        continue;
                    if (subJson instanceof JSONObject) {
                        subJson = parseObject((JSONObject) subJson, nameResolver);
                    } else if (subJson instanceof JSONArray) {
                        subJson = parseArray((JSONArray) subJson, nameResolver);
                    }
                    map.put(key, subJson);
                }
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message carries over into the JSONException; the original stack trace is
            // the one printed above.
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Writes JSON text by hand rather than through org.json; null yields an empty string, and
     * simple types yield their unquoted toString so the caller decides on quoting.
     */
    public static String toJson(Object obj) throws JSONException {
        if (obj == null)
            return "";
        else {
            StringBuffer json = new StringBuffer();

            if (obj instanceof Iterable<?>) {
                json.append("[");

                Iterator<?> i = ((Iterable<?>) obj).iterator();
                int c = 0;
                while (i.hasNext()) {
                    obj = i.next();
                    if (obj == null)
                        continue;
                    // c counts the elements already written, so a comma goes before every element
                    // but the first, even when nulls were skipped.
                    if (c++ > 0) {
                        json.append(",");
                    }
                    if (isSimpleType(obj.getClass())) {
                        // Backslashes are doubled first, so the backslashes added for quotes and
                        // newlines are not doubled again, e.g. a"b becomes "a\"b".
                        json.append("\"" + toJson(obj).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"");
                    } else {
                        json.append(toJson(obj));
                    }
                }

                return json.append("]").toString();
            } else if (obj.getClass().isArray()) {
                json.append("[");

                int size = Array.getLength(obj);
                for (int i = 0; i < size; i++) {
                    if (i > 0) {
                        json.append(",");
                    }
                    Object item = Array.get(obj, i);
                    if (item == null) {
                        // Unlike in the Iterable branch, a null array slot is written as an empty
                        // string, which keeps positions aligned.
                        json.append("\"\"");
                        continue;
                    }

                    if (isSimpleType(item.getClass())) {
                        json.append("\"" + toJson(item).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"");
                    } else {
                        json.append(toJson(item));
                    }
                }

                return json.append("]").toString();
            } else if (obj instanceof AbstractMap) {
                // Only AbstractMap subclasses such as HashMap take this branch, and any other Map
                // implementation is written as a bean; keys go through String.valueOf and are
                // escaped like values.
                json.append("{");
                @SuppressWarnings("unchecked") AbstractMap<Object, Object> map = (AbstractMap<Object, Object>) obj;
                Iterator<?> i = map.keySet().iterator();

                JSONObject jsonObject = new JSONObject();

                int c = 0;
                while (i.hasNext()) {
                    Object key = i.next();
                    Object value = map.get(key);

                    // Entries with null values are left out, and the comma counter ignores them.
                    if (value == null)
                        continue;
                    if (c++ > 0)
                        json.append(",");
                    json.append("\"" + String.valueOf(key).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\":");

                    String valueJson = toJson(value);
                    if (value != null && isSimpleType(value.getClass())) {
                        json.append("\"" + valueJson.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"");
                    } else {
                        json.append(valueJson);
                    }
                }

                return json.append("}").toString();
            } else if (isSimpleType(obj.getClass())) {
                // Returned unquoted; each caller wraps and escapes it, so a top-level String comes
                // back bare, e.g. toJson("x") gives x.
                StringBuffer sb = new StringBuffer();
                sb.append(obj.toString());
                return sb.toString();
            } else if (obj instanceof Date) {
                // Dates come back already quoted, and since Date is not a simple type the callers
                // append them unchanged; parseObject parses the same pattern.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return "\"" + formatter.format((Date) obj) + "\"";
            } else {
                json.append("{");

                // The "class" entry comes first, so parseObject can rebuild the same type; the
                // name is written unescaped.
                json.append("\"class\":\"").append(obj.getClass().getName()).append("\"");

                Class<?> clazz = obj.getClass();
                // A field is written only if a public getter is found for it, so fields without
                // one are skipped.
                Field[] fields = getAllFields(clazz).toArray(new Field[0]);
                for (int j = 0; j < fields.length; j++) {
                    Method method = null;
                    // Getters are tried as getX, then getx, then isX, e.g. field name tries
                    // getName, getname, then isName.
                    String uget = "get" + fields[j].getName().substring(0, 1).toUpperCase()
                            + fields[j].getName().substring(1);
                    try {
                        method = obj.getClass().getMethod(uget);
                    } catch (Exception e) {
                    }
                    if (method == null) {
                        String lget = "get" + fields[j].getName().substring(0, 1).toLowerCase()
                                + fields[j].getName().substring(1);
                        try {
                            method = obj.getClass().getMethod(lget);
                        } catch (SecurityException e) {
                        } catch (NoSuchMethodException e) {
                        }
                    }
                    if (method == null) {
                        try {
                            String aget = "is" + fields[j].getName().substring(0, 1).toUpperCase()
                                    + fields[j].getName().substring(1);
                            // A field already named like isActive would give isIsActive, so the
                            // doubled prefix is collapsed to isActive; the check on the fifth
                            // character keeps a field such as island as isIsland.
                            if (aget.startsWith("isIs")
                                    && aget.length() > 4
                                    && aget.charAt(4) >= 'A' && aget.charAt(4) <= 'Z') {
                                aget = "is" + aget.substring(4);
                            }
                            method = obj.getClass().getMethod(aget);
                        } catch (Exception e) {
                        }
                    }

                    try {
                        if (method != null) {
                            Object value = method.invoke(obj);
                            // A null getter result is left out entirely, so parseObject later
                            // keeps the constructor's default.
                            if (value == null)
                                continue;
                            // Each property starts with a comma because the "class" entry is
                            // written before any of them.
                            json.append(",");
                            json.append("\"").append(fields[j].getName())
                                    .append("\":");

                            String valueJson = toJson(value);
                            if (value != null && isSimpleType(value.getClass())) {
                                json.append("\"" + valueJson.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"");
                            } else {
                                json.append(valueJson);
                            }
                        }
                    } catch (Exception e) {
                        // A getter that throws ends the whole conversion as a JSONException.
                        e.printStackTrace();
                        throw new JSONException(e.getMessage());
                    }
                }

                return json.append("}").toString();
            }

        }
    }

    private static List<Field> getAllFields(Class<?> clazz) {
        List<Field> all = new ArrayList<Field>();
        // Walks up to, but not including, Object; subclass fields come first, and each class's
        // declared fields include private and static ones.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                all.add(f);
            }
        }
        return all;
    }

    /**
     * Compares exact classes against simpleTypes, so subclasses and types such as Character or
     * BigDecimal are not simple and fall to the later branches of toJson.
     */
    private static boolean isSimpleType(Class clas) {
        boolean issimple = false;
        for (int i = 0; i < simpleTypes.length; i++) {
            if (clas.equals(simpleTypes[i])) {
                issimple = true;
                break;
            }
        }
        return issimple;
    }
}
